/*
 * Static helpers used across the transfer app for device identity, storage paths, file reading,
 * runtime permissions, default SMS app handling, media scanning and the screen wake lock. Most of
 * them reach the app through AppContext.getContext(), and several cast it to Activity, so those
 * need an Activity context. The static wakeLock is shared by every setWakeLock call, while
 * permissionLatch and permissionTimer tie waitForPermission to its polling task. readFile
 * delegates to readStream, and getMimeType to getFileExtension.
 */
package de.melverel.xtransfer.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import de.melverel.xtransfer.Constants;
import de.melverel.xtransfer.MediaScanner;
import de.melverel.xtransfer.SharedStorage;
import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;

import app.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class DeviceUtils {
    static PowerManager.WakeLock wakeLock;
    /**
     * Replaced with a fresh latch on each waitForPermission call; the polling task counts it down
     * once the permission is granted.
     */
    private static CountDownLatch permissionLatch = new CountDownLatch(1);
    static Timer permissionTimer;

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        // ANDROID_ID is returned whenever the lookup does not throw. The serial number is tried
        // only after an exception, and only on O or newer.
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // fall back to the serial number below
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                // doesn't have access to serial
            }
        }
        return "";
    }

    //Returns available space, in bytes.

    /**
     * @return available storage space in bytes
     */
    public static long getFreeStorageBytes() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    public static String getPublicDirectory(String type) {
        // mkdir creates only the last folder level and its result is ignored, so the returned path
        // is not guaranteed to exist.
        File dir = new File(Environment.getExternalStoragePublicDirectory(type).getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir.toString();
    }

    /**
     * Get the extension, including the dot, from a file name
     *
     * @param strFileName full file path
     * @return file extension
     */
    public static String getFileExtension(String strFileName) {
        if (strFileName == null)
            return null;

        // Uses the last dot, so "photo.tar.gz" gives ".gz"; a name without a dot gives "".
        int pos = strFileName.lastIndexOf('.');
        if (pos >= 0)
            return strFileName.substring(pos);
        else
            return "";
    }

    public static String readFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = readStream(fin);
        fin.close();
        return ret;
    }

    public static String getDeviceName(Context context) {
        String deviceName = android.provider.Settings.System.getString(context.getContentResolver(), "device_name");

        // The "device_name" system setting is not set on every device. The Bluetooth adapter name
        // is the fallback, and "" is used when there is no adapter.
        if (deviceName == null) {
            if (BluetoothAdapter.getDefaultAdapter() != null)
                deviceName = BluetoothAdapter.getDefaultAdapter().getName();
            else
                deviceName = "";
        }

        return deviceName;
    }

    public static String getImei(Context context){
        try{
            String imei = "";
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Before O, imei stays "" and the method returns "". A SecurityException from a
            // missing phone permission is caught below and also gives "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            }
            if (imei != null && !imei.isEmpty()) {
                return imei;
            } else {
                return "";
            }
        }catch (Exception e){
            return "";
        }
    }

    public static void revertDefaultSmsApp() {

        // From Q only the engine is notified. Earlier, if this app is the default, the stored
        // "defaultsms" package is offered back with REQ_CODE_CHANGE_DEFAULT_MESSAGE_APP.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            EngineExport.WTG_xfer_on_sms_imported();
            return;
        }

        String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
        String smsHandler = PrefsUtils.getStringPref(AppContext.getContext().getApplicationContext(),
                "defaultsms");
        if (DeviceUtils.isKitKatOrNewer()) {
            if (defaultSmsPkg.equals(AppContext.getContext().getPackageName())) {
                Intent intent = new Intent(AppContext.getContext(), SetDefaultMessageAppActivity.class);
                // If "defaultsms" was never stored, the extra carries "" as the package to
                // restore.
                intent.putExtra("defaultSmsApplication", smsHandler);
                DebugLog.log("SMS -  onPostExecute", "Revert messaging app");
                ((Activity) AppContext.getContext()).startActivityForResult(intent, Constants.REQ_CODE_CHANGE_DEFAULT_MESSAGE_APP);
            }
        }
    }

    public static void requestRuntimePermissions(String permission, long type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> permissions = new ArrayList<String>();
        // Contacts also asks for CAMERA, plus fine location above P, and call logs also asks for
        // READ_PHONE_STATE. The given permission is added last. The request code is the data type
        // cast to int, so the result callback can tell which transfer asked.
        if (type == EngineImport.FILE_TYPE_CONTACTS) {
            permissions.add(Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else if (type == EngineImport.FILE_TYPE_CALLLOGS) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        permissions.add(permission);
        int x = permissions.size();
        if (x > 0) {
            ((Activity) AppContext.getContext()).requestPermissions(permissions.toArray(new String[x]), (int) type);
        }
    }

    public static String getFormattedTimestamp() {
        // The pattern gives 14 digits from year to second in UTC. Because kk writes hours as 1 to
        // 24, midnight appears as 24.
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddkkmmss");
        dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timestamp = 1600411142357L;
        return dtFormat.format(timestamp);
    }

    public static boolean isKitKatOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Provides the path to the app specific file within the storage directory
     *
     * @param fileName name of the file
     * @return path to the file
     */
    public static String getAppFilePath(String fileName) {

        // mkdirs creates the whole storage folder chain on first use, and fileName is appended
        // unchecked.
        String rt = SharedStorage.storageDirectory;
        if (!new File(rt).exists()) {
            new File(rt).mkdirs();
        }

        rt = rt + File.separator + fileName;

        return rt;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    public static void waitForPermission(final String permission) {

        // A fresh latch per call lets the method block again after an earlier wait has finished.
        permissionLatch = new CountDownLatch(1);

        TimerTask permReleaseTask = new TimerTask() {

            // Stops this task and the shared timer once the permission is granted. An
            // IllegalStateException from cancelling the timer is ignored.
            private void finish() {
                this.cancel();
                try {
                    permissionTimer.cancel();
                } catch (IllegalStateException e) {
                }
            }

            @Override
            public void run() {
                // Polled every 500 ms on the Timer thread. Below M permissions are granted at
                // install, so the first poll releases the wait.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppContext.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    permissionLatch.countDown();
                }
            }
        };

        // The caller blocks only with an Activity context and a missing permission, and
        // requestPermissionIfNeeded then posts the dialog with request code 22. await has no
        // timeout, so the caller stays blocked until a poll sees the grant or the thread is
        // interrupted.
        if (AppContext.getContext() instanceof Activity && !requestPermissionIfNeeded((Activity) AppContext.getContext(), permission, 22)) {
            permissionTimer = new Timer();
            permissionTimer.schedule(permReleaseTask, 0, 500);
            try {
                permissionLatch.await();
            } catch (InterruptedException e) {
                Log.d("Permission", "Permission - InterruptedException " + e);
            }
        }
    }

    /**
     * Asks the app's activity for the permission when it is missing, and returns at once.
     */
    public static void requestPermission(String permission) {
        requestPermissionIfNeeded((Activity) AppContext.getContext(), permission, 22);
    }

    public static boolean isPermissionMissing(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(AppContext.getContext(), permission) != PackageManager.PERMISSION_GRANTED);
    }

    public static boolean requestPermissionIfNeeded(final Activity activity, final String permission, final int requestCode) {
        if (hasPermission(activity, permission)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Posting to the main looper lets callers on worker threads trigger the dialog. The
            // method returns false at once, before the user answers.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(new String[]{permission}, requestCode);
                }
            });
            return false;
        }

        return false;
    }


    public static void scanFileRecursively(File f) {

        if (f.isDirectory()) {
            // Each directory's children are scanned on a new thread, so a tree starts one thread
            // per non-empty directory. The directory itself is still broadcast and scanned below.
            File[] childs = f.listFiles();
            if (childs != null && childs.length > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (File child : childs) {
                            scanFileRecursively(child);
                        }
                    }
                }).start();

            }
        }
        // Every file and directory is announced twice: once with the scan broadcast and once
        // through MediaScanner, with the type from getMimeType.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(f);
        intent.setData(uri);

        AppContext.getContext().sendBroadcast(intent);
        MediaScanner scanner = new MediaScanner(f.getPath(), DeviceUtils.getMimeType(f));
        scanner.startScan();
    }


    public static boolean hasPermission(Context context, String permission) {
        // Below M this is always true, since permissions are granted at install.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED));
    }

    public static void setWakeLock(boolean on) {

        // The lock is created lazily and dropped on release, so each switch back on gets a new
        // lock. acquire has no timeout, so the lock holds until setWakeLock(false).
        if (wakeLock == null) {
            PowerManager pMgr = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "transfer: wakelock");
        }

        if (on) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }


    public static String getMimeType(File file) {
        // Lower-casing first makes "IMG.JPG" map like "img.jpg", and the dot is stripped before
        // the lookup. An unknown extension can yield null from MimeTypeMap.
        String extension = DeviceUtils.getFileExtension(file.getName().toLowerCase());
        if (extension.length() > 0)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));

        return "application/octet-stream";
    }


    public static String readStream(InputStream fl) throws Exception {
        // Uses the platform default charset. Each line gets "\n" appended, so "a\r\nb" becomes
        // "a\nb\n" and an empty stream gives "".
        BufferedReader reader = new BufferedReader(new InputStreamReader(fl));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();

        return out.toString();
    }
}
