/*
 * Every method only writes its name and arguments to Android's info log under one tag, and
 * init_interact, the only method with a result, always returns false because log does.
 */
package wtg.common;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the native transfer engine's face, which can't be had here. Each call the app makes
 * is logged with its name and arguments under the tag "EngineExport"; nothing is transferred.
 */
public class EngineExport {
    private static final String TAG = "EngineExport";

    private static boolean log(String name, Object... args) {
        Log.i(TAG, name + Arrays.deepToString(args));
        return false;
    }

    public static void WTG_xfer_init_transfer(String config, short interactPort, boolean sslEnabled, short interactDomain,
            String platform, String versionName, String versionCode, String mobileOs, String androidId,
            String manufacturer, String model, short type, String uuid, String name, String phoneNumber,
            short languageCode, short pincode, short xferdPort) {
        log("WTG_xfer_init_transfer", config, interactPort, sslEnabled, interactDomain, platform, versionName,
                versionCode, mobileOs, androidId, manufacturer, model, type, uuid, name, phoneNumber, languageCode,
                pincode, xferdPort);
    }

    public static void WTG_interact_on_connection_changed(boolean connected) {
        log("WTG_interact_on_connection_changed", connected);
    }

    public static void WTG_xfer_on_export_data_status(long type, boolean ok, short done, short total) {
        log("WTG_xfer_on_export_data_status", type, ok, done, total);
    }

    public static void WTG_xfer_on_export_data(long type, String path, short count, int size) {
        log("WTG_xfer_on_export_data", type, path, count, size);
    }

    public static void WTG_xfer_on_import_data_status(long type, boolean ok, short done, short total) {
        log("WTG_xfer_on_import_data_status", type, ok, done, total);
    }

    public static void WTG_xfer_on_file_created(String path) {
        log("WTG_xfer_on_file_created", path);
    }

    public static void WTG_xfer_on_file_deleted(String path) {
        log("WTG_xfer_on_file_deleted", path);
    }

    public static void WTG_xfer_on_detect_content_paths(boolean ok) {
        log("WTG_xfer_on_detect_content_paths", ok);
    }

    public static void WTG_xfer_on_sms_imported() {
        log("WTG_xfer_on_sms_imported");
    }

    public static void WTG_wd_on_gps_status(boolean enabled) {
        log("WTG_wd_on_gps_status", enabled);
    }

    public static void WTG_wd_on_discover_info(String[] peers) {
        log("WTG_wd_on_discover_info", (Object) peers);
    }

    public static void WTG_wd_on_self_device_info(String name, String address) {
        log("WTG_wd_on_self_device_info", name, address);
    }

    public static void WTG_wd_on_connection_info(String groupOwnerAddress, boolean isGroupOwner) {
        log("WTG_wd_on_connection_info", groupOwnerAddress, isGroupOwner);
    }

    public static void WTG_wd_on_disconnect() {
        log("WTG_wd_on_disconnect");
    }

    public static void create_permissions(long accountId, long deviceId, int read, int write) {
        log("create_permissions", accountId, deviceId, read, write);
    }

    public static void report_software_use(int code, String details, boolean flag, int value) {
        log("report_software_use", code, details, flag, value);
    }

    public static boolean init_interact(String host, short port, boolean sslEnabled, short domain, String appName,
            String versionName, String mobileOs, long productId, String ipAddress) {
        return log("init_interact", host, port, sslEnabled, domain, appName, versionName, mobileOs, productId,
                ipAddress);
    }

    public static void intractable_create_account_auto(short osType, String manufacturer, String model,
            String displayName, String subscriberInfo, String deviceId, short productId, String serverUrl,
            short domain) {
        log("intractable_create_account_auto", osType, manufacturer, model, displayName, subscriberInfo, deviceId,
                productId, serverUrl, domain);
    }

    public static void interact_login_with_token(long deviceId, String token) {
        log("interact_login_with_token", deviceId, token);
    }
}
