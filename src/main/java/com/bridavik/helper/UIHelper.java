/*
 * Static UI helpers: putting text into a MyEditText, showing an error message in a view that fades
 * in and then out, with a re-authentication dialog for one OAuth error text, and converting dp to
 * pixels.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.net.oauth.RequestTokenActivity;
import com.bridavik.ui.widgets.MyEditText;
import com.solronex.helper.UCLogger;

public class UIHelper {

    private static final String TAG = "UIHelper";

    /**
     * The text is rebuilt as a String, so any spans in it are dropped, and the cursor is then put
     * at the end.
     */
    public static void addTweetText(MyEditText edittext, String str){
        edittext.setText(edittext.getText()+str);
        edittext.setSelection(edittext.length());
    }

    public static void insertTweetText(MyEditText edittext, String str,int pos){
        // pos must be between 0 and the text length or subSequence throws; "ab" with "X" at 1
        // gives "aXb". Spans are dropped as in addTweetText.
        edittext.setText(edittext.getText().subSequence(0,pos)+ str+edittext.getText().subSequence(pos,edittext.getText().length()));
        edittext.moveCursorToTextEnd();
    }

    /**
     * A null view only logs and returns; any other view must be a TextView. The view stays visible
     * for about five and a half seconds, then goes GONE.
     */
    public static void showError(String error, View view, Handler handler, final Activity activity) {
        UCLogger.i(TAG, "Show error." + error);
        if (view == null) {
            UCLogger.i(TAG, "Error no error view component found");
            return;
        } else {
            TextView et = (TextView) view;
            et.setText(error);

            // display authentication error
            if (error.contains("Could not authenticate with OAuth")) {
                // An error containing this OAuth message is replaced by a localized string, and a
                // dialog is posted whose OK button starts RequestTokenActivity for the active
                // account's username with request code 999.
                et.setText(R.string.alert_authentication_failed);
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity).setIcon(R.drawable.alerticon).setMessage("Authentication token expired. Please re-authenticate your Twitter account.").setPositiveButton(R.string.general_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        {
                                            Intent myIntent = new Intent(activity, RequestTokenActivity.class);
                                            myIntent.setAction(AccountManager.getInstance().getActiveAccount().getUsername());
                                            activity.startActivityForResult(myIntent, 999);
                                        }
                                    }
                                }).show();}

                });
                }}
            Log.e(TAG, "will show error for " + activity.getClass());
            // The view fades in over 500 ms.
            view.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1); // Change alpha from fully invisible to fully visible
            animation.setDuration(500);
            view.setAnimation(animation);
            view.startAnimation(animation);

            // 5000 ms later it fades out over 500 ms and is set GONE when that animation ends, so
            // it disappears rather than staying transparent.
            handler.postDelayed(new Runnable() {
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to fully invisible
                    animation.setDuration(500);
                    view.setAnimation(animation);
                    view.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.GONE);
                        }
                    });
                }
            }, 5000);
        }

    /**
     * Convert dp (density pixel) into real pixel for current screen
     * result  px value to be used with functions like setMaxHeight etc
     */
    public static int dpValueToPixels(Context context, int dp) {
        // Multiplies by the screen density and adds 0.5 before truncating, which rounds to nearest
        // for positive values: 10 dp at density 1.5 gives 15.5, then 15.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
