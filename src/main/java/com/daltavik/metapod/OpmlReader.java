/*
 * Parses an OPML file into two parallel lists, one of outline titles and one of feed URLs.
 * readOpml reads the whole file into a string, then walks the XML events and collects the outline
 * elements found between the start and end of the body element. The title comes from the title
 * attribute, or from text when title is missing, and outlines without a title are skipped. It
 * returns false when the file cannot be read or the XML cannot be parsed, and entries gathered
 * before a parse error stay in the lists. The lists are filled by readOpml and are not cleared, so
 * each call adds to what is already there.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class OpmlReader {

    private static final String TAG = "OpmlReader";
    private String opmlFile;
    /**
     * Index i of titleList and urlList belongs to the same outline; a URL can be null when the
     * outline has no xmlUrl attribute.
     */
    public List<String> titleList = new ArrayList<>();
    public List<String> urlList = new ArrayList<>();
    
    /**
     * Only the file name is stored; nothing is read until readOpml is called.
     */
    public OpmlReader(Context context, String opmlFile) {
        this.opmlFile = opmlFile;
        Log.i(TAG, "opml=" + opmlFile);
    }
    
    public boolean readOpml() {
        
        boolean result = true;
        boolean isBody = false;


        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            
            // read the file into a string for the parser
            try {
                // The name gets a leading "/", so "sdcard/feeds.opml" is read from
                // "/sdcard/feeds.opml".
                String opmlString = Utils.getStringFromFile("/" + opmlFile);
                if (opmlString == null) {
                    // A null result means the file could not be read, and false is returned before
                    // any parsing.
                    return false;
                } else {
                    xpp.setInput(new StringReader(opmlString));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            
            // Starts at START_DOCUMENT and moves through the events one at a time until
            // END_DOCUMENT.
            int eventType = xpp.getEventType();
            String xpp_name;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events; this value is only used in the log line.
                xpp_name = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("body")) {
                        // The flag stays set until the matching end tag, so outlines in the head
                        // are ignored.
                        isBody = true;
                    }
                    Log.i(TAG, "start tag=" + xpp_name + " title=" + xpp.getAttributeValue(null, "title") + " text=" + xpp.getAttributeValue(null, "text")+ " xmlUrl=" + xpp.getAttributeValue(null, "xmlUrl"));
                    // Every outline inside body counts, including grouping outlines that carry a
                    // title but no xmlUrl.
                    if (isBody) {
                        if (xpp.getName().equals("outline")) {
                            String title;
                            if (xpp.getAttributeValue(null, "title") != null) {
                                title = xpp.getAttributeValue(null, "title");
                            } else {
                                title = xpp.getAttributeValue(null, "text");
                            }
                            // skip outlines without a title
                            if ((title != null) && (title.length() != 0)) {
                                titleList.add(title);
                                // Added together with the title, which keeps the two lists the
                                // same length.
                                urlList.add(xpp.getAttributeValue(null, "xmlUrl"));
                            }
                        }
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    Log.v(TAG, "End tag "+xpp.getName());
                    // Closing body stops the collection of any later outlines.
                    if (xpp.getName().equals("body")) {
                        isBody = false;
                    }
                    
                } else if(eventType == XmlPullParser.TEXT) {
                    Log.v(TAG, "Text "+xpp.getText());
                }
                // next() throws on bad XML or a read error; the catch blocks below turn that into
                // a false result.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException xmle) {
            // A parse error ends the walk and readOpml returns false.
            Log.e(TAG, "readOpml:smle=" +xmle.getMessage());
            result = false;
        } catch (IOException ioe) {
            Log.e(TAG, "readOpml:ioe=" + ioe.getMessage());
            result = false;
        }
        
        return result;
        
    }

}
