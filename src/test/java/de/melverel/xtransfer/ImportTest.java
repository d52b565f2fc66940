/*
 * Runs each import kind end to end through EngineImport.WTG_P_import_data on a file written into a
 * fresh per-test cache folder. It then reads back what landed in the phone's providers with
 * Host.rows and what the engine was told with Host.calls. start() grants the contact, call log and
 * SMS permissions and makes the SMS role available but not held, so tests that need the role call
 * holdSmsRole first. The SMS and MMS tests wait on the WTG_xfer_on_sms_imported callback via
 * Host.await before asserting. The expected strings give each row as column=value pairs, each
 * followed by a space, one row per line, with columns that were never set left out.
 */
package de.melverel.xtransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Opening of every backup XML file here; each test appends its records and the closing
     * </backup> tag.
     */
    private static final String XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><backup>";
    private MainActivity activity;
    private File folder;

    @Before
    public void start() {
        activity = Host.start();
        // nanoTime gives each test its own folder, so one test's files do not overwrite another's.
        folder = new File(activity.getCacheDir(), "import" + System.nanoTime());
        folder.mkdirs();
        Host.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS);
        // Another package is the default SMS app, so the SMS role does not come from being the
        // default app; importsSmsIntoThreads clears it to show the import needs only the held
        // role.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // The role is available but not held, so an import that needs it must ask for it, as
        // smsImportAsksForRoleThenResumes and refusedMmsRolePromptFailsImport expect.
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
    }

    /**
     * Writes the content as UTF-8 and returns the path the import reads; UTF-8 keeps the umlauts
     * of the MMS text part intact.
     */
    private String file(String name, String content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    private void holdSmsRole() {
        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
    }

    /**
     * Builds one <sms> record with read, status, thread and type fixed, and the body inserted as
     * given, so an encoded body such as Hello%20World shows up decoded in the stored row.
     */
    private static String sms(String number, String date, String body) {
        return "<sms><number>" + number + "</number><read>1</read><date>" + date + "</date><status>-1</status><body>"
                + body + "</body><sThread_id>1</sThread_id><type>1</type></sms>";
    }

    /**
     * Puts a message with this date straight into the provider, without a thread, so that an
     * imported message with the same date is skipped.
     */
    private void insertSms(String date) {
        ContentValues values = new ContentValues();
        values.put("address", "+4910");
        values.put("date", date);
        activity.getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    /** Each vCard becomes a contact with its data rows. */
    @Test
    public void importsContacts() throws Exception {
        // Two vCards: one with every supported property, and one with only a name, to check that
        // each data row gets the right raw_contact_id.
        String vcf = file("contacts.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nFN:Grace Hopper\r\n"
                + "TEL;CELL:+4911\r\nTEL;WORK;FAX:+4922\r\nEMAIL;HOME:grace@example.org\r\n"
                + "ADR;HOME:;;Main St 1;Arlington;VA;22201;USA\r\nORG:Navy\r\nTITLE:Admiral\r\nNOTE:COBOL\r\n"
                + "URL:https://example.org\r\nBDAY:1906-12-09\r\nNICKNAME:Amazing Grace\r\n"
                + "X-ANDROID-CUSTOM:vnd.android.cursor.item/relation;Vannevar;1;;;;;;;;;;;;;\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\nEND:VCARD\r\n");

        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_CONTACTS, vcf);

        // The first number is the import kind, as emptyOrUnreadableFilesFail pairs them: 1
        // contacts, 2 call logs, 3 SMS, 11 MMS. The 2, 2 matches the two vCards.
        assertTrue(Host.calls().contains("WTG_xfer_on_import_data_status[1, true, 2, 2]"));
        assertEquals("_id=1 \n_id=2 \n", Host.rows(Uri.parse("content://com.android.contacts/raw_contacts")));
        String data = Host.rows(Uri.parse("content://com.android.contacts/data"));
        String item = "raw_contact_id=1 mimetype=vnd.android.cursor.item/";
        // Android's type codes are expected: CELL gives Phone TYPE_MOBILE 2, WORK;FAX gives
        // TYPE_FAX_WORK 4, a HOME email and a HOME address give 1, and BDAY gives an Event of
        // TYPE_BIRTHDAY 3. The X-ANDROID-CUSTOM line is unpacked into its mimetype and data
        // columns.
        for (String row : new String[]{"name data1=Grace Hopper data2=Grace data3=Hopper ", "phone_v2 data1=+4911 data2=2 ",
                "phone_v2 data1=+4922 data2=4 ", "email_v2 data1=grace@example.org data2=1 ",
                "postal-address_v2 data2=1 data4=Main St 1 data7=Arlington data8=VA data9=22201 data10=USA ",
                "organization data1=Navy data4=Admiral ", "note data1=COBOL ", "website data1=https://example.org ",
                "contact_event data1=1906-12-09 data2=3 ", "nickname data1=Amazing Grace ",
                "relation data1=Vannevar data2=1 "}) {
            // Each row is matched together with its newline, so a row that carries extra columns
            // does not match; the whole data dump serves as the failure message.
            assertTrue(data, data.contains(item + row + "\n"));
        }
        assertTrue(data, data.contains("raw_contact_id=2 mimetype=vnd.android.cursor.item/name data1=Ada Lovelace data2=Ada data3=Lovelace \n"));
    }

    /** Calls are inserted, a call whose date already stands is skipped. */
    @Test
    public void importsCallLogSkippingKnownDates() throws Exception {
        // A call already in the log at date 1000; the imported +491 call has the same date and
        // must not be added.
        ContentValues known = new ContentValues();
        known.put(CallLog.Calls.NUMBER, "+490");
        known.put(CallLog.Calls.DATE, 1000);
        activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, known);
        String xml = file("calls.xml", XML
                + "<calllog><number>+491</number><type>1</type><date>1000</date><duration>5</duration></calllog>"
                + "<calllog><number>+492</number><type>2</type><date>2000</date><duration>6</duration></calllog></backup>");

        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_CALLLOGS, xml);

        // Both records still count in 2, 2, though only one row is inserted.
        assertTrue(Host.calls().contains("WTG_xfer_on_import_data_status[2, true, 2, 2]"));
        // Row 1 is the pre-inserted call, without type or duration; row 2, for +492, is the only
        // new row.
        assertEquals("_id=1 number=+490 date=1000 \n_id=2 number=+492 type=2 date=2000 duration=6 \n",
                Host.rows(CallLog.Calls.CONTENT_URI));
    }

    /** Messages go into their threads, known dates are skipped, and the engine is told; no default SMS app needed. */
    @Test
    public void importsSmsIntoThreads() throws Exception {
        // The role is held and the default SMS package is cleared, so the import has to go on
        // without any prompt.
        holdSmsRole();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        insertSms("1000");
        String xml = file("sms.xml", XML + sms("+4915", "1000", "Old") + sms("+4915", "2000", "Hello%20World") + "</backup>");

        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_SMS, xml);
        // Waits for the import's completion callback before the rows are read.
        Host.await(() -> Host.calls().contains("WTG_xfer_on_sms_imported[]"));

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(Host.calls().contains("WTG_xfer_on_import_data_status[3, true, 2, 2]"));
        // The old message stays as inserted, without a thread. The new one gets thread 1 and a
        // body decoded from Hello%20World.
        assertEquals("_id=1 address=+4910 date=1000 \n"
                        + "_id=2 thread_id=1 address=+4915 date=2000 read=1 status=-1 type=1 body=Hello World \n",
                Host.rows(Uri.parse("content://sms")));
        // Only the imported message's address became a canonical address; it backs thread 1.
        assertEquals("_id=1 address=+4915 \n", Host.rows(Uri.parse("content://mms-sms/canonical-addresses")));
    }

    /** The MMS, its parts with their bytes, and its addresses are inserted, each MMS with its own fields. */
    @Test
    public void importsMms() throws Exception {
        holdSmsRole();
        // Two MMS records: a full one with a text part, an image part and one address, and a bare
        // one. The _id and msg_id values in the file are not reused: rows get fresh ids, and the
        // parts and the address point at the new message id 1.
        String json = file("mms.json", "{\"mms\":[{\"message\":{\"address\":\"+4917\",\"m_id\":\"imported-1\","
                + "\"date\":\"77\",\"ct_t\":\"application/vnd.wap.multipart.related\",\"msg_box\":\"1\",\"sub\":\"Hi\","
                + "\"_id\":\"40\"},\"parts\":[{\"seq\":\"0\",\"ct\":\"text/plain\",\"text\":\"Schöne Grüße\",\"_id\":\"42\"},"
                + "{\"seq\":\"1\",\"ct\":\"image/jpeg\",\"name\":\"beach.jpg\",\"data\":\"AQID\",\"_id\":\"41\"}],\"adress\":[{\"address\":\"+4917\",\"type\":\"137\",\"_id\":\"9\",\"msg_id\":\"40\"}]},"
                + "{\"message\":{\"m_id\":\"imported-2\",\"date\":\"78\"},\"parts\":[],\"adress\":[]}]}");

        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_MMS, json);
        Host.await(() -> Host.calls().contains("WTG_xfer_on_sms_imported[]"));

        assertTrue(Host.calls().contains("WTG_xfer_on_import_data_status[11, true, 2, 2]"));
        // Only the message that has an address got a thread_id; the bare one keeps just its date
        // and m_id.
        assertEquals("_id=1 thread_id=1 date=77 m_id=imported-1 sub=Hi ct_t=application/vnd.wap.multipart.related msg_box=1 \n"
                        + "_id=2 date=78 m_id=imported-2 \n",
                Host.rows(Uri.parse("content://mms")));
        String[] parts = Host.rows(Uri.parse("content://mms/part")).split("\n");
        assertEquals("_id=1 mid=1 seq=0 ct=text/plain text=Schöne Grüße ", parts[0]);
        // The image part carries a _data file path instead of text; the exact path is not checked.
        assertTrue(parts[1], parts[1].startsWith("_id=2 mid=1 seq=1 ct=image/jpeg name=beach.jpg _data=") && !parts[1].contains("text="));
        // Reading through the provider returns the stored bytes. read gives 3, so exactly three
        // bytes were written, and the fourth slot stays 0.
        try (InputStream part = activity.getContentResolver().openInputStream(Uri.parse("content://mms/part/2"))) {
            byte[] bytes = new byte[4];
            assertEquals(3, part.read(bytes));
            assertArrayEquals(new byte[]{1, 2, 3, 0}, bytes);
        }
        // The address row hangs under message 1, not under 40 from the file.
        assertEquals("_id=1 msg_id=1 address=+4917 type=137 \n", Host.rows(Uri.parse("content://mms/1/addr")));
    }

    /** A cancelled import, of call logs or MMS, inserts nothing. */
    @Test
    public void cancelledImportStops() throws Exception {
        holdSmsRole();
        // Background tasks are collected rather than run, so both cancels happen before any import
        // work starts. Running the tasks afterwards checks that a cancelled task inserts nothing.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        String xml = file("calls.xml", XML
                + "<calllog><number>+491</number><type>1</type><date>1000</date><duration>5</duration></calllog></backup>");

        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_CALLLOGS, xml);
        EngineImport.WTG_P_cancel_import(EngineImport.FILE_TYPE_CALLLOGS);
        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_MMS, file("mms.json",
                "{\"mms\":[{\"message\":{\"m_id\":\"cancelled\",\"date\":\"1\"},\"parts\":[],\"adress\":[]}]}"));
        EngineImport.WTG_P_cancel_import(EngineImport.FILE_TYPE_MMS);
        background.forEach(Runnable::run);

        // Both dumps are empty: there is no call row and no MMS row.
        assertEquals("", Host.rows(CallLog.Calls.CONTENT_URI) + Host.rows(Uri.parse("content://mms")));
        // No call log status was sent at all, neither success nor failure.
        assertFalse(Host.calls().contains("WTG_xfer_on_import_data_status[2"));
    }

    /** The SMS import waits for the default-SMS role, and resumes once it is granted. */
    @Test
    public void smsImportAsksForRoleThenResumes() throws Exception {
        String xml = file("sms.xml", XML + sms("+4916", "3000", "Hi") + "</backup>");

        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_SMS, xml);
        // Without the held role, the import starts the role request with REQ_CODE_SMS_RESTORE and
        // writes nothing yet.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQ_CODE_SMS_RESTORE, prompt.requestCode);
        assertEquals("", Host.rows(Uri.parse("content://sms")));

        // The role is made held before the result is delivered, as a grant would leave it;
        // RESULT_OK then resumes the import.
        holdSmsRole();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        Host.await(() -> Host.calls().contains("WTG_xfer_on_sms_imported[]"));

        assertTrue(Host.rows(Uri.parse("content://sms")).contains("address=+4916 date=3000"));
    }

    /** The MMS import asks for the role with 997; a refused prompt tells the engine the import failed. */
    @Test
    public void refusedMmsRolePromptFailsImport() throws Exception {
        // An empty MMS list still triggers the role request first.
        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_MMS, file("mms.json", "{\"mms\":[]}"));
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(997, prompt.requestCode);

        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, new Intent());

        // The refusal ends with a failure status for kind 11, and that status is the very last
        // engine call.
        assertTrue(Host.calls().endsWith("WTG_xfer_on_import_data_status[11, false, 0, 0]"));
    }

    /** Empty and unreadable files end each import with a failure status; the SMS import still gives the role back. */
    @Test
    public void emptyOrUnreadableFilesFail() throws Exception {
        holdSmsRole();
        // This file is never created, so the contacts and MMS imports fail to read it; the call
        // log and SMS imports get a backup that holds no records.
        String missing = new File(folder, "missing").getPath();
        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_CALLLOGS, file("calls.xml", XML + "</backup>"));
        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_CONTACTS, missing);
        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_SMS, file("sms.xml", XML + "</backup>"));
        // Checked right after the SMS import: its completion callback is sent even though the
        // import fails.
        assertTrue(Host.calls(), Host.calls().endsWith("WTG_xfer_on_sms_imported[]"));
        EngineImport.WTG_P_import_data(EngineImport.FILE_TYPE_MMS, missing);

        // Kinds in the order they were imported: call logs 2, contacts 1, SMS 3, MMS 11. Each must
        // have a status ending in false, 0, 0.
        for (int type : new int[]{2, 1, 3, 11}) {
            assertTrue(Host.calls(), Host.calls().contains("WTG_xfer_on_import_data_status[" + type + ", false, 0, 0]"));
        }
        assertEquals("", Host.rows(Uri.parse("content://sms")) + Host.rows(CallLog.Calls.CONTENT_URI)
                + Host.rows(Uri.parse("content://mms")));
    }
}
