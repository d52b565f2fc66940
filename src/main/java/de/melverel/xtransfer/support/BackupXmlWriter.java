package de.melverel.xtransfer.support;

import android.util.Xml;

import de.melverel.xtransfer.util.DebugLog;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes backup records as XML: one element per record, named after its section, with one child
 * element per field.
 */
public class BackupXmlWriter {

    /**
     * Appends one field of a record; last = true ends the record.
     */
    public static void addEntry(String section, String name, String value, List<BackupEntry> list, boolean last) {
        list.add(new BackupEntry(section, name, value, last));
    }

    /**
     * Writes every record of the list as one XML document and closes the stream.
     */
    public static void write(List<BackupEntry> list, OutputStream stream) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(stream, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "backup");
            boolean inRecord = false;
            for (BackupEntry entry : list) {
                if (!inRecord) {
                    serializer.startTag(null, entry.section);
                    inRecord = true;
                }
                serializer.startTag(null, entry.name);
                serializer.text(entry.value == null ? "" : entry.value);
                serializer.endTag(null, entry.name);
                if (entry.last) {
                    serializer.endTag(null, entry.section);
                    inRecord = false;
                }
            }
            // closes the root element too
            serializer.endDocument();
        } catch (IOException e) {
            DebugLog.log("BackupXmlWriter", "write failed - " + e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                DebugLog.log("BackupXmlWriter", "write failed - " + e);
            }
        }
    }
}
