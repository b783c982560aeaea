/*
 * Pulls an image link from the content of the first og:image property element, and a video link
 * from the href of the first element whose rel is video_src, such as a link tag in the page head.
 * Null input yields null, and so does a page without an og:image element, since the map is created
 * only there.
 */
package com.bridavik.fragments.preview.moby;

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

    public HashMap<String, Object> fetch(String input) throws XmlPullParserException, IOException {
        if (input != null) {
            HashMap<String, Object> stepOneReturnMap = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader reader = new StringReader(input);
            try {
                xpp.setInput(reader);


                Element document = Jsoup.parse(input);
                Elements elements = document.getElementsByAttributeValue("property", "og:image");
                Node element = elements.first();
                if (element != null) {
                    String el = element.attr("content");
                    // Jsoup's attr never returns null, so this branch runs whenever an og:image
                    // element exists.
                    if (el != null) {
                        stepOneReturnMap = new HashMap<>();
                        stepOneReturnMap.put("image", el);
                    }
                }
                elements = document.getElementsByAttributeValue("rel", "video_src");
                element = elements.first();
                if (element != null) {
                    // The href is taken as written. attr does not resolve relative links, and no
                    // base URI is given to the parse.
                    String el = element.attr("href");
                    stepOneReturnMap.put("video", el);
                }
            } catch (Exception e) {
            }
            finally {
                // Parsing exceptions are swallowed, and the map built so far is returned. The
                // reader is closed in all cases.
                reader.close();
            }
            return stepOneReturnMap;
        }
        return null;
    }


}
