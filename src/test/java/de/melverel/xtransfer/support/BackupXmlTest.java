/*
 * Round-trips entries through BackupXmlWriter and reads back only the sms section with
 * BackupXmlReader.
 */
package de.melverel.xtransfer.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupXmlTest {

    /** What the writer writes, the reader gives back per section: markup, empty and missing values too. */
    @Test
    public void writtenRecordsReadBack() throws Exception {
        List<BackupEntry> entries = new ArrayList<>();
        // The last argument is true on each record's final entry here, which gives two sms records
        // around one calllog record. The calllog entry must not come back from the sms read, a
        // null value comes back empty, and the markup and quotes survive escaping.
        BackupXmlWriter.addEntry("sms", "body", "<b>Tom & \"Jerry\"</b>", entries, false);
        BackupXmlWriter.addEntry("sms", "status", "", entries, false);
        BackupXmlWriter.addEntry("sms", "type", null, entries, true);
        BackupXmlWriter.addEntry("calllog", "number", "+49", entries, true);
        BackupXmlWriter.addEntry("sms", "body", "second", entries, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BackupXmlWriter.write(entries, out);

        StringBuilder read = new StringBuilder();
        for (BackupEntry entry : new BackupXmlReader().read(new ByteArrayInputStream(out.toByteArray()), "sms")) {
            read.append(entry.getName()).append('=').append(entry.getValue()).append('|');
        }
        assertEquals("body=<b>Tom & \"Jerry\"</b>|status=|type=|body=second|", read.toString());
    }
}
