/*
 * Extracts preview data from a JSON description. The thumbnail_url field becomes the image entry.
 * When type is video, the src of the first iframe inside the html field becomes the html entry.
 * Returns null when the input is null, is not valid JSON, or has neither a thumbnail nor the video
 * type.
 */
package com.bridavik.fragments.preview.vine;

import com.solronex.helper.util.JsonUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoUrlFetcher {
    public HashMap<String, Object> fetch(final String html)  throws XmlPullParserException, IOException {
        HashMap<String, Object> map = null;

        if (html != null) {
            try {
                JSONObject json = new JSONObject(html);
                String imageUrl = JsonUtils.jsonGet("thumbnail_url", json);
                if (imageUrl != null) {
                    map = new HashMap<String, Object>();
                    map.put("image", imageUrl);
                }
                String type = JsonUtils.jsonGet("type", json);
                // The map is created here even without a thumbnail, so the video type always
                // yields a non-null map, possibly an empty one.
                if (type != null  &&  type.equals("video")) {
                    if (map == null) {
                        map = new HashMap<String, Object>();
                    }
                    String videoHtml = JsonUtils.jsonGet("html", json);
                    if (videoHtml != null) {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        StringReader reader = new StringReader(videoHtml);
                        try {
                            xpp.setInput(reader);
                            // Jsoup parses the fragment leniently and only the first iframe is
                            // consulted; an exception here leaves the html entry unset but keeps
                            // any image entry already stored.
                            org.jsoup.nodes.Document parsedHtml = Jsoup.parse(videoHtml);
                            org.jsoup.select.Elements iframeSelection = parsedHtml.getElementsByTag("iframe");
                            Node node = iframeSelection.first();
                            if (node != null) {
                                String srcUrl = node.attr("src");
                                if (srcUrl != null) {
                                    map.put("html", srcUrl);
                                }
                            }

                        } catch (Exception e) {

                        } finally {
                            reader.close();
                        }
                    }
                }

            } catch (Exception e) {
                // Malformed JSON lands here, leaving map null, or holding whatever entries were
                // added before the failure.
                e.printStackTrace();
            }

        }
        return map;
    }
}
