/*
 * Extracts preview links from HTML. The content of the first element whose property is og:image
 * becomes the image entry, and the content of the first og:video element becomes the video entry.
 * Null input yields null, and so does a page with no og:image element, because the map is created
 * only in that step.
 */
package com.bridavik.fragments.preview.instagram;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoUrlFetcher {
    private static final String XML_ELEMENT_TAG = "head";
    private static final String XML_ITEM_TAG = "meta";

    public HashMap<String, Object> fetch(String input) throws XmlPullParserException, IOException {

        if (input != null) {
            HashMap<String, Object> stepOneReturnMap = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader reader = new StringReader(input);
            try {
                xpp.setInput(reader);


                // Jsoup tolerates malformed markup, so ordinary pages parse without throwing.
                Element document = Jsoup.parse(input);
                Elements elements = document.getElementsByAttributeValue("property", "og:image");
                Node element = elements.first();
                if (element != null) {
                    String el = element.attr("content");
                    // Jsoup's attr does not return null for a missing attribute, so the map is
                    // created whenever an og:image element exists.
                    if (el != null) {
                        stepOneReturnMap = new HashMap<>();
                        stepOneReturnMap.put("image", el);
                    }
                }
                elements = document.getElementsByAttributeValue("property", "og:video");
                element = elements.first();
                if (element != null) {
                    String el = element.attr("content");
                    stepOneReturnMap.put("video", el);
                }
            } catch (Exception e) {
            }
            finally {
                // Exceptions inside the try are swallowed, so the caller gets whatever map existed
                // when the failure hit. The reader is closed either way.
                reader.close();
            }
            return stepOneReturnMap;
        }
        return null;
    }


}
