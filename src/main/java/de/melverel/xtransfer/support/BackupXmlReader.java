/*
 * Parses a backup XML stream with a pull parser. For one section name, it collects every child
 * element of each matching record as a BackupEntry, in document order.
 */
package de.melverel.xtransfer.support;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads what BackupXmlWriter writes.
 */
public class BackupXmlReader {

    /**
     * Gives back, in order, the fields of every record of the section.
     */
    public ArrayList<BackupEntry> read(InputStream stream, String section) throws XmlPullParserException, IOException {
        ArrayList<BackupEntry> entries = new ArrayList<BackupEntry>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        // -1 means outside a record. Inside one it holds the record tag's depth, e.g. 2 for an sms
        // record under the root backup, so only depth-3 tags become fields.
        int depth = -1;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (depth == -1 && section.equals(parser.getName())) {
                    depth = parser.getDepth();
                } else if (depth != -1 && parser.getDepth() == depth + 1) {
                    String name = parser.getName();
                    // nextText reads the field's text and moves to its end tag. Entries come back
                    // with last set to false, so record boundaries are not kept.
                    entries.add(new BackupEntry(section, name, parser.nextText(), false));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                // The record's own end tag resets the depth, letting the next record with this
                // name start a new match.
                depth = -1;
            }
        }
        return entries;
    }
}
