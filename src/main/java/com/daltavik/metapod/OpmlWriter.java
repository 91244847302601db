/*
 * Builds an OPML subscription list of every channel id returned by ChannelData.getChanIdList and
 * saves it to the given file. The constructor stores the file and creates a serializer and a
 * string buffer. writeOpmlFromDatabase then points the serializer at the buffer and calls
 * initOpml, addOpmlBody and finiOpml in that order, because each one closes elements that the
 * previous one opened. The finished text is written to the file in one step, and an IOException
 * makes the method return false.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlSerializer;

class OpmlWriter {
    private static final String TAG = "OpmlWriter";
    private File file;
    /**
     * The serializer and buffer are static and shared by the static helpers, so constructing
     * another OpmlWriter replaces them for every instance.
     */
    private static XmlSerializer xmlSerializer;
    private static StringWriter writer;


    /**
     * Constructor just creates the basic objects
     * @param file destination of the OPML output
     */
    public OpmlWriter(Context context, File file) {
        this.file = file;
        xmlSerializer = Xml.newSerializer();
        writer = new StringWriter();
    }


     public boolean writeOpmlFromDatabase() {
        boolean result = true;
        try {
            // Has to come before any start or tag call, because the serializer has nowhere to
            // write until an output is set.
            xmlSerializer.setOutput(writer);
            initOpml();
            addOpmlBody();
            finiOpml();
            //File writing
            Log.i(TAG,"External storage:" + Environment.getExternalStorageDirectory().toString());
            // The document is built in memory and written here, once finiOpml has closed the last
            // element.
            FileUtils.writeStringToFile(file, writer.toString());
        } catch (IOException ioe) {
            Log.e(TAG, "xmlSerializer threw and exception");
            ioe.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Starts the document and writes the opml element with its head.
     * @throws IOException
     */
    private static void initOpml() throws IOException {
        Date now = new Date();

        // Declares UTF-8 with standalone set; the opml element opened below stays open until
        // finiOpml.
        xmlSerializer.startDocument("UTF-8", true);

        // Output formatted XML
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        // Opml
        xmlSerializer.startTag("", "opml");
        xmlSerializer.attribute("", "version", "1.1");

        // Opml Header
        xmlSerializer.startTag("", "head");
        addOpmlTag("title", "Metapod Podcast Subscriptions");
        addOpmlTag("dateCreated", now.toString());
        addOpmlTag("dateModified",now.toString());
        addOpmlTag("ownerName", "Example Owner");
        addOpmlTag("ownerEmail", "owner@mail.example");
        xmlSerializer.endTag("", "head");
    }

    /**
     * When either the name or the text is null nothing is written, so the element is left out
     * rather than left empty.
     */
    private static void addOpmlTag(String tagName, String tagData) throws IOException {
        if (tagName != null && tagData != null) {
            xmlSerializer.startTag("", tagName);
            xmlSerializer.text(tagData);
            xmlSerializer.endTag("", tagName);
        }
    }

    /**
     * Writes the body with one outline element per subscribed channel.
     * @throws IOException
     */
    private static void addOpmlBody() throws IOException {
        xmlSerializer.startTag("", "body");
        // A single wrapper outline holds one nested outline per channel id, in the order the ids
        // are returned; with no ids the wrapper is written empty.
        xmlSerializer.startTag("", "outline");
        xmlSerializer.attribute("", "text", "Metapod Podcast subscriptions");
        //loop through channels adding items
        int chanIds[] = ChannelData.getChanIdList();
        for (int chan_id : chanIds) {
            xmlSerializer.startTag("", "outline");
            xmlSerializer.attribute("", "text", ChannelData.getChannelTitle(chan_id));
            xmlSerializer.attribute("", "description", ChannelData.getChannelDescription(chan_id));
            xmlSerializer.attribute("", "htmlUrl", ChannelData.getChannelHtmlUrl(chan_id));
            xmlSerializer.attribute("", "title", ChannelData.getChannelTitle(chan_id));
            xmlSerializer.attribute("", "type", "rss");
            xmlSerializer.attribute("", "version", "RSS");
            xmlSerializer.attribute("", "xmlUrl", ChannelData.getChannelFeedUrl(chan_id));
            xmlSerializer.attribute("", "imageUrl", ChannelData.getChannelImageUrl(chan_id));
            xmlSerializer.endTag("", "outline");
        }
        xmlSerializer.endTag("", "outline");
        xmlSerializer.endTag("", "body");
    }

    private static void finiOpml() throws IOException {
        // Only opml is still open here, because head and body were closed by their own methods.
        xmlSerializer.endTag("", "opml");
        xmlSerializer.endDocument();
    }
}
