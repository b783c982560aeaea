/*
 * Builds preview data from a downloaded embed page. The src of the first element with class
 * thumbnail becomes the image entry, and the html entry is always the request URI itself. Returns
 * null for null input, or when an exception interrupts parsing before any map is created.
 */
package com.bridavik.fragments.preview.vine;

import android.net.Uri;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoUrlFetcher2 {
    public HashMap<String, Object> fetch(final String html, Uri uri) throws XmlPullParserException, IOException {
        HashMap<String, Object> map = null;
        if (html != null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader reader = new StringReader(html);

            try {
                xpp.setInput(reader);
                org.jsoup.nodes.Document parsedHtml = Jsoup.parse(html);
                org.jsoup.select.Elements iframeSelection = parsedHtml.getElementsByClass("thumbnail");
                Node node = iframeSelection.first();
                if (node != null) {
                    String srcUrl = node.attr("src");
                    if (srcUrl != null) {
                        // The map is created only once a thumbnail src is found; the null check
                        // below covers pages with no thumbnail.
                        map = new HashMap<String, Object>();
                        map.put("image", srcUrl);
                    }
                }

                if (map == null) {
                    map = new HashMap<String, Object>();
                }

                // The embed page address is stored as the playable URL; nothing from the page
                // content is used for this entry.
                map.put("html", uri.toString());

            } catch (Exception e) {

            } finally {
                reader.close();
            }

        }
        return map;
    }
}
