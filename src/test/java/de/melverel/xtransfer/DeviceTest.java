/*
 * Exercises the device-facing EngineImport calls after Host.start: settings kept in the PREFS
 * preferences, network facts from Wi-Fi and USB tethering, intents started for other apps and
 * pages, media scanning, the wake lock, the interact account across a restart, and usage
 * reporting. Each test checks either platform state through Robolectric shadows or the engine
 * calls recorded by Host.calls. Wi-Fi info is set on the WifiManager shadow and tethering through
 * the ShadowTetheringManager defined here.
 */
package de.melverel.xtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TetheringManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Locale;

import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Host.start();
    }

    /** Settings are kept in PREFS; missing keys read -1 and "". */
    @Test
    public void storesSettings() {
        // Nothing is stored yet, so the getters return their defaults: -1 for an int and "" for a
        // string.
        assertEquals(-1, EngineImport.WTG_P_get_cfg_int("port"));
        assertEquals("", EngineImport.WTG_P_get_cfg_string("language"));

        EngineImport.WTG_P_store_cfg_int("port", 9091);
        EngineImport.WTG_P_store_cfg_string("language", "de");

        assertEquals(9091, EngineImport.WTG_P_get_cfg_int("port"));
        // Reading PREFS directly shows the store call writes to that preferences file under the
        // same key.
        assertEquals("de", activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("language", null));
    }

    /** The host has no tethering service, whose answer the platform would wait for forever. */
    @Implements(value = TetheringManager.class, isInAndroidSdk = false)
    public static class ShadowTetheringManager {
        /**
         * Static, so assignments in the test take effect on the next address lookup, whatever
         * instance the platform created.
         */
        static String[] tethered = {};

        @Implementation
        protected String[] getTetheredIfaces() {
            return tethered;
        }
    }

    /** Wi-Fi address (USB tethering's first, ASCII digits in any locale), SSID without quotes, BSSID and the Documents folder. */
    @Test
    @Config(shadows = ShadowTetheringManager.class)
    public void tellsDeviceAndNetworkFacts() throws Exception {
        // With rndis0 tethered, its address is reported before any Wi-Fi info is set.
        ShadowTetheringManager.tethered = new String[]{"rndis0"};
        assertEquals("192.168.42.129", EngineImport.WTG_P_get_ip_address());
        // wlan1 yields no tethering address here, so the Wi-Fi address set below is the one
        // expected.
        ShadowTetheringManager.tethered = new String[]{"wlan1"};

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, 23}));
        // The SSID is set with surrounding quotes, and the getter is expected to strip them.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setBSSID("02:00:00:aa:bb:cc");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertEquals("192.0.2.23", EngineImport.WTG_P_get_ip_address());
        Locale locale = Locale.getDefault();
        // Under an Arabic locale, locale-aware number formatting could produce non-ASCII digits,
        // yet the same ASCII text must come back. The finally block restores the default locale
        // for later tests.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals("192.0.2.23", EngineImport.WTG_P_get_ip_address());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Home", EngineImport.WTG_P_get_ssid());
        assertEquals("02:00:00:aa:bb:cc", EngineImport.WTG_P_get_bssid());
        // The Documents path must exist as a directory named like DIRECTORY_DOCUMENTS.
        File documents = new File(EngineImport.WTG_P_get_user_docs_path());
        assertTrue(documents.isDirectory() && documents.getName().equals(Environment.DIRECTORY_DOCUMENTS));
    }

    /** Each handler starts its intent; the APK install goes through the app's FileProvider. */
    @Test
    public void opensOtherAppsAndPages() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call here must be checked
        // before the next call starts another activity.
        EngineImport.WTG_P_launch_url("https://example.org/help");
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).getNextStartedActivity().getData());
        EngineImport.WTG_P_rate_app();
        // Rating opens the store page for the app's own package id.
        assertEquals("market://details?id=de.melverel.xtransfer", shadowOf(activity).getNextStartedActivity().getDataString());
        EngineImport.WTG_P_get_mhc_app();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example.devicecheck"));
        EngineImport.WTG_P_get_wenewa_app();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example.newsapp"));

        // Sharing is wrapped in a chooser, so the text sits in the inner intent stored under
        // EXTRA_INTENT.
        EngineImport.WTG_P_share_app("Try it");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try it", share.getStringExtra(Intent.EXTRA_TEXT));
        EngineImport.WTG_P_contact_via_email("help@example.org", "Support");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("help@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Support", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // A launcher activity is registered for the messaging package so that the stored
        // defaultsms package resolves to this component.
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messaging, launcher);
        EngineImport.WTG_P_store_cfg_string("defaultsms", "com.android.messaging");
        EngineImport.WTG_P_open_messaging_app();
        assertEquals(messaging, shadowOf(activity).getNextStartedActivity().getComponent());

        File apk = new File(Environment.getExternalStorageDirectory(), "app.apk");
        // Without permission to install packages, the first attempt opens the unknown-sources
        // settings screen. The activity is started asynchronously, hence the wait.
        EngineImport.WTG_P_install_app(apk.getPath());
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Once installs may be requested, the APK is handed over as a FileProvider content URI
        // with the package-archive type, not as a file path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        EngineImport.WTG_P_install_app(apk.getPath());
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://de.melverel.xtransfer.provider/external_files/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** A received folder tree is scanned into MediaStore. */
    @Test
    public void scansReceivedMedia() throws Exception {
        // One image at the top and one text file a level down, so the scan must recurse into
        // subfolders.
        File folder = new File(Environment.getExternalStorageDirectory(), "Received");
        new File(folder, "sub").mkdirs();
        new File(folder, "a.jpg").createNewFile();
        new File(folder, "sub/b.txt").createNewFile();

        EngineImport.WTG_P_sync_media(folder.getPath());

        Uri files = Uri.parse("content://media/external/file");
        // Scanning is asynchronous. The nested text file is expected with media_type 0 and the
        // image with 1, and the image also appears in the images table.
        Host.await(() -> Host.rows(files).contains("/Received/sub/b.txt media_type=0"));
        assertTrue(Host.rows(files).contains("/Received/a.jpg media_type=1"));
        assertTrue(Host.rows(Uri.parse("content://media/external/images/media")).contains("/Received/a.jpg"));
    }

    /** The engine's file enumeration gives no paths on Android. */
    @Test
    public void enumeratesNoFiles() {
        // The result is an empty array, not null.
        assertEquals(0, EngineImport.WTG_P_enum_files(4).length);
    }

    /** The wake lock is held and released. */
    @Test
    public void keepsDeviceAwake() {
        EngineImport.WTG_P_prevent_sleep(true);
        // The second call must release the same lock the first call acquired, which is the latest
        // one created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        EngineImport.WTG_P_prevent_sleep(false);
        assertFalse(lock.isHeld());
    }

    /** The account is kept across a restart and handed to the engine. */
    @Test
    public void keepsInteractAccount() {
        // Two login failures must trigger exactly one automatic account creation. Splitting with
        // limit -1 counts occurrences: one occurrence gives two pieces, so the count is 1.
        EngineImport.on_interact_login_failure((short) 1);
        EngineImport.on_interact_login_failure((short) 1);
        assertEquals(1, Host.calls().split("intractable_create_account_auto\\[", -1).length - 1);
        // The created account is answered with a token login that uses device id 8 and the token.
        EngineImport.on_intractable_create_account_auto(7, 8, "token");
        assertTrue(Host.calls().endsWith("interact_login_with_token[8, token]"));

        // A successful login reports the connection as up and leaves the account logged in.
        EngineImport.on_interact_login_success("ada", 7, 8, "share", 0, 42, "token");
        assertTrue(Host.calls().endsWith("WTG_interact_on_connection_changed[true]"));
        assertTrue(EngineImport.WTG_P_interact_is_logged_in());
        // Clearing the static fields and restarting the activity proves the account is reloaded
        // from stored settings, not kept in memory.
        Interact.accountID = Interact.deviceID = 0;
        Interact.loginTokenBase64 = null;
        activity = Host.start();

        assertEquals(7, EngineImport.WTG_P_interact_get_user_id());
        assertEquals(8, EngineImport.WTG_P_interact_get_device_id());
        // The token comes back Base64-encoded with the trailing newline that Base64.DEFAULT adds:
        // "token" gives dG9rZW4= plus a newline.
        assertEquals("dG9rZW4=\n", EngineImport.WTG_P_interact_get_login_token());
        assertEquals("https://localhost:5002/", EngineImport.WTG_P_interact_get_api_endpoint());
        EngineImport.WTG_P_interact_permit_peer(3, 4);
        // The peer's two ids are passed first, followed by two further arguments of 5.
        assertTrue(Host.calls().endsWith("create_permissions[3, 4, 5, 5]"));

        // A transport error logs the account out and reports the connection as lost.
        EngineImport.on_interact_transport_error();
        assertFalse(EngineImport.WTG_P_interact_is_logged_in());
        assertTrue(Host.calls().endsWith("WTG_interact_on_connection_changed[false]"));
    }

    /** Each activity is reported with its code, unknown ones like "screen". */
    @Test
    public void reportsUsageCodes() {
        // The activity names and codes are parallel arrays. "other" is not a known name, so it
        // maps to 80, the same code as "screen".
        String[] activities = {"screen", "click", "transfer_done", "data_enum", "peer_detection", "peer_connection",
                "data_import", "other"};
        int[] codes = {80, 81, 85, 86, 87, 88, 118, 80};
        for (int i = 0; i < activities.length; i++) {
            EngineImport.WTG_P_send_app_usage(activities[i], "details");
            // Only the last recorded call is checked, so each report is verified right after it is
            // sent.
            assertTrue(Host.calls().endsWith("report_software_use[" + codes[i] + ", details, true, 0]"));
        }
    }
}
