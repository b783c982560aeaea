/*
 * Shows the page at the url field in a WebView, with a horizontal progress bar. onCreateView
 * inflates the layout, sets up a WebViewClient and a WebChromeClient, enables JavaScript and
 * plugins, and loads urlToShow and then url. The chrome client moves the bar with each progress
 * update, hides it at 100 and then tells the listener that loading finished. The page is loaded
 * only in onCreateView, so setUrl must be called before the view is created.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.bridavik.R;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.net.image.ImageFetcher;

public class EmbeddedHtmlPreviewFragment extends BasePreviewFragment {
    String htmlContent = "";
    private String urlToShow;

    ImageFetcher imageFetcher;
    private ProgressBar mProgressBarWeb;
    private WebView webView;


    /**
     * Sets only the listener and the image fetcher; the page address comes from a later setUrl
     * call.
     */
    public static BasePreviewFragment instantiate(Context context, String url, OnStateChangedListener onStateChangedListener, ImageFetcher imageFetcher) {
        EmbeddedHtmlPreviewFragment fragment = new EmbeddedHtmlPreviewFragment();
        fragment.setOnStateChangedListener(onStateChangedListener);
        fragment.setImageFetcher(imageFetcher);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.embedded_html_preview, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        // Both views must be found before showWebProgressBar runs, because it uses
        // mProgressBarWeb.
        mProgressBarWeb = (ProgressBar) view.findViewById(R.id.progressweb);
        urlToShow = "";

        // With its own WebViewClient, the WebView loads links it follows itself instead of passing
        // them to another app.
        webView.setWebViewClient(new WebViewClient() {});

        // The bar is shown at 0 before any load starts.
        showWebProgressBar();
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Each update makes the bar visible again, because reaching 100 hides it and a
                    // later load restarts progress; for example 40 shows the bar at 40, and 100
                    // hides it.
                    mProgressBarWeb.setVisibility(View.VISIBLE);
                    updateWebProgressBar(progress);
                    if(progress == 100){
                        hideWebProgressBar();
                    }
                    // The listener is notified once progress reaches 100, with a
                    // null message.
                    if(progress == 100 && onStateChangedListener != null) {
                        onStateChangedListener.onPreviewLoadFinished(EmbeddedHtmlPreviewFragment.this, null);
                    }
                }

            });
        webView.loadUrl(urlToShow);
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // JavaScript is enabled so that scripted embedded pages can run.
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Loads the address from setUrl after urlToShow.
        webView.loadUrl(url);
        return view;
    }

    @Override
    public void loadPreview(String url) {

    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed before super.onDestroyView so that it is released together with
        // the view.
        webView.destroy();
        super.onDestroyView();
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    public void showWebProgressBar() {  // show and set progress bar to 0
        mProgressBarWeb.setVisibility(View.VISIBLE);
        mProgressBarWeb.setProgress(0);
        ThemeHelper.getAdditionalThemeParameters();
        // Uses getActivity(), so this only works while the fragment is attached.
        mProgressBarWeb.setProgressDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.progressbar_horizontal));
    }


    private void updateWebProgressBar(int progress) {
        mProgressBarWeb.setProgress(progress);
    }

    public void hideWebProgressBar() {  // hide progress bar
        mProgressBarWeb.setVisibility(View.GONE);
    }

}
