/*
 * Tests WTG_P_export_data for each data type. Each test seeds the phone providers, runs an export,
 * and reads the file whose path the engine was told through WTG_xfer_on_export_data. Repeated
 * exports check that records are not duplicated. Two tests cover permissions: a refused or missing
 * permission ends with a failure status and an empty result, and the contacts export asks for
 * storage first and then for its own permissions.
 */
package de.melverel.xtransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import de.melverel.xtransfer.support.BackupEntry;
import de.melverel.xtransfer.support.BackupXmlReader;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.vcard.EZVCardParser;
import ezvcard.Ezvcard;
import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private MainActivity activity;
    private ContentResolver resolver;

    @Before
    public void start() {
        activity = Host.start();
        resolver = activity.getContentResolver();
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /** The path the engine was told for an export of this type, after checking count and size. */
    private static String exported(long type, int count) throws Exception {
        // Waits for a call whose path starts with "/", which tells a success apart from the
        // failure form with an empty path.
        Host.await(() -> Host.calls().contains("WTG_xfer_on_export_data[" + type + ", /"));
        // The first matching line is used; tests that export twice clear the log before each run,
        // so this is the latest export.
        String call = Arrays.stream(Host.calls().split("\n"))
                .filter(c -> c.startsWith("WTG_xfer_on_export_data[" + type + ", /")).findFirst().get();
        // The bracket contents split on ", " into type, path, count and byte size; for example
        // "[2, /x/CallLogs.xml, 2, 180]" gives the path in args[1] and the count in args[2].
        String[] args = call.substring(call.indexOf('[') + 1, call.length() - 1).split(", ");
        assertEquals(String.valueOf(count), args[2]);
        // The reported size must equal the file's length on disk.
        assertEquals(String.valueOf(new File(args[1]).length()), args[3]);
        return args[1];
    }

    /** Every contact's vCard into ContactBackup.vcf. */
    @Test
    public void exportsContacts() throws Exception {
        // Camera and location are granted together with contacts because the contacts export asks
        // for them as well, as the last test shows.
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        new EZVCardParser(activity).importContact(Ezvcard.parse(
                "BEGIN:VCARD\nVERSION:3.0\nFN:Ada Lovelace\nN:Lovelace;Ada;;;\nTEL;TYPE=CELL:+4912345\nEND:VCARD\n").first());

        EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_CONTACTS);

        String path = exported(1, 1);
        assertTrue(path.endsWith("ContactBackup.vcf"));
        String vcf = read(path);
        // The N property is expected without its trailing empty components and ending in CRLF.
        assertTrue(vcf, vcf.contains("FN:Ada Lovelace") && vcf.contains("N:Lovelace;Ada\r\n") && vcf.contains(":+4912345"));
    }

    /** The call log into CallLogs.xml, each call once however often it is exported. */
    @Test
    public void exportsCallLog() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG);
        for (String date : new String[]{"1000", "2000"}) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "+49" + date);
            call.put(CallLog.Calls.TYPE, 1);
            call.put(CallLog.Calls.DATE, date);
            call.put(CallLog.Calls.DURATION, 30);
            resolver.insert(CallLog.Calls.CONTENT_URI, call);
        }

        String path = "";
        for (int export = 0; export < 2; export++) {
            // Clearing the log makes exported find this run's call rather than the previous one.
            ShadowLog.clear();
            EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_CALLLOGS);
            path = exported(2, 2);
        }
        assertTrue(path.endsWith("CallLogs.xml"));
        StringBuilder fields = new StringBuilder();
        for (BackupEntry entry : new BackupXmlReader().read(Files.newInputStream(new File(path).toPath()), "calllog")) {
            fields.append(entry.getName()).append('=').append(entry.getValue()).append(' ');
        }
        // Exactly two records, in this order, prove that the second export did not add the calls
        // again.
        assertEquals("number=+491000 type=1 date=1000 duration=30 number=+492000 type=1 date=2000 duration=30 ",
                fields.toString());
    }

    /**
     * The SMS into the XML backup, each record once however often it is exported; a draft
     * without address gets its thread's number.
     */
    @Test
    public void exportsSms() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS);
        ContentValues sms = new ContentValues();
        sms.put("address", "+4915");
        sms.put("date", 1234);
        sms.put("body", "Hello World");
        sms.put("read", 1);
        sms.put("status", -1);
        sms.put("type", 1);
        sms.put("thread_id", 3);
        resolver.insert(Uri.parse("content://sms"), sms);
        // The second SMS has no address and belongs to a thread created for +4916, so the export
        // must take the number from that thread.
        sms.remove("address");
        sms.put("date", 1000);
        sms.put("thread_id", Telephony.Threads.getOrCreateThreadId(activity, "+4916"));
        resolver.insert(Uri.parse("content://sms"), sms);

        String xml = "";
        for (int export = 0; export < 2; export++) {
            ShadowLog.clear();
            EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_SMS);
            xml = read(exported(3, 2));
        }
        // The body is expected URL-encoded, with the space written as %20.
        assertTrue(xml, xml.contains("<sms><number>+4915</number><read>1</read><date>1234</date><status>-1</status>"
                + "<body>Hello%20World</body><sThread_id>3</sThread_id><type>1</type></sms>"));
        assertTrue(xml, xml.contains("<sms><number>+4916</number><read>1</read><date>1000</date>"));
        // Two sms elements split the text into three pieces.
        assertEquals(xml, 3, xml.split("<sms>").length);
    }

    /** MMS with their parts' bytes and addresses into MMSBackup.json, each MMS of a thread once. */
    @Test
    public void exportsMms() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS);
        ContentValues message = new ContentValues();
        message.put("thread_id", 4);
        message.put("date", 99);
        message.put("m_id", "mid-1");
        message.put("ct_t", "application/vnd.wap.multipart.related");
        // The new message's id is the last segment of the returned URI; the part and the address
        // are attached under it.
        String id = resolver.insert(Uri.parse("content://mms"), message).getLastPathSegment();
        ContentValues part = new ContentValues();
        part.put("ct", "image/png");
        Uri partUri = resolver.insert(Uri.parse("content://mms/" + id + "/part"), part);
        // The part's bytes are written through the resolver and must come back Base64-encoded in
        // the JSON.
        try (OutputStream out = resolver.openOutputStream(partUri)) {
            out.write(new byte[]{1, 2, 3});
        }
        ContentValues address = new ContentValues();
        address.put("address", "+4917");
        address.put("type", 137);
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), address);
        // A second MMS in the same thread, differing only in m_id; both must be exported.
        message.put("m_id", "mid-2");
        resolver.insert(Uri.parse("content://mms"), message);

        EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_MMS);

        String path = exported(11, 2);
        assertTrue(path.endsWith("MMSBackup.json"));
        JSONArray all = new JSONObject(read(path)).getJSONArray("mms");
        assertEquals(2, all.length());
        JSONObject mms = all.getJSONObject(0);
        assertEquals("mid-1", mms.getJSONObject("message").getString("m_id"));
        assertEquals("+4917", mms.getJSONObject("message").getString("address"));
        JSONObject exportedPart = mms.getJSONArray("parts").getJSONObject(0);
        assertEquals("image/png", exportedPart.getString("ct"));
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.decode(exportedPart.getString("data"), Base64.DEFAULT));
        assertEquals("+4917", mms.getJSONArray("adress").getJSONObject(0).getString("address"));
        // The first MMS's m_id and date, joined by a hyphen, are expected in sharedFilePaths.
        assertTrue(SharedStorage.sharedFilePaths.contains("mid-1-99"));
    }

    /** The non-system apps into apps.json. */
    @Test
    public void exportsInstalledApps() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String name : new String[]{"com.example.game", "com.android.system"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.nonLocalizedLabel = "Label " + name;
            info.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
            // FLAG_SYSTEM marks the system-named package, which must be left out of the list.
            info.applicationInfo.flags = name.contains("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }

        EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_APPS);

        // The apps export reports its status with type 10 and success; the file is read from the
        // app's fixed path rather than from a WTG_xfer_on_export_data call.
        assertTrue(Host.calls().contains("WTG_xfer_on_export_data_status[10, true, 0, 0]"));
        JSONArray apps = new JSONArray(read(DeviceUtils.getAppFilePath("apps.json")));
        String listed = apps.toString();
        // org.json escapes slashes as \/, so the expected path is written that way.
        assertTrue(listed, listed.contains("{\"name\":\"Label com.example.game\",\"package\":\"com.example.game\","
                + "\"path\":\"\\/data\\/app\\/com.example.game.apk\"}"));
        assertTrue(listed, !listed.contains("com.android.system"));
    }

    /** The export asked for runs once its permissions are granted, and fails when refused. */
    @Test
    public void permissionResultRunsOrFailsExport() throws Exception {
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
        // Request code 2 is the call-log type used in exported(2, …). One denied permission fails
        // the export: a false status followed by an empty result.
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(Host.calls().endsWith("WTG_xfer_on_export_data_status[2, false, 0, 0]\nWTG_xfer_on_export_data[2, , 0, 0]"));

        // With storage and call log granted and one call stored, the same request code with every
        // permission granted runs the export, giving one record.
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.DATE, 5);
        resolver.insert(CallLog.Calls.CONTENT_URI, call);
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        exported(2, 1);
    }

    /** Without storage permission an export fails at once, and the contacts export asks for it. */
    @Test
    public void exportWithoutPermissionFailsOrAsks() throws Exception {
        // Storage permission is missing, so the SMS export fails at once without asking.
        EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_SMS);
        Host.await(() -> Host.calls().contains("WTG_xfer_on_export_data_status[3, false, 0, 0]\nWTG_xfer_on_export_data[3, , 0, 0]"));

        EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_CONTACTS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The contacts export first asks for storage alone, with request code 0.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EngineImport.WTG_P_export_data(EngineImport.FILE_TYPE_CONTACTS);
        request = shadowOf(activity).getLastRequestedPermission();
        // Once storage is granted, it asks for camera, location and contacts, with request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
    }
}
