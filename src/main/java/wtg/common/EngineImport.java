/*
 * Bridges a native transfer engine and the Android platform through static methods: numeric
 * file-type codes pick which backup, restore or export path runs, and results go back through
 * EngineExport callbacks, often from a new thread. Content detection queries the media store into
 * four static path lists, which a MediaFileObserver then watches and WTG_P_get_content_paths hands
 * out as array copies. Restore tasks are kept in static fields so WTG_P_cancel_import can reach
 * them. Wi-Fi Direct calls share one P2pController taken from AppContext when the class loads.
 * Login callbacks from Interact write ids and tokens both to Interact's static fields and to
 * preferences.
 */
package wtg.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.melverel.xtransfer.Interact;
import de.melverel.xtransfer.LocationEnabler;
import de.melverel.xtransfer.MediaFileObserver;
import de.melverel.xtransfer.R;
import de.melverel.xtransfer.backup.CallLogTask;
import de.melverel.xtransfer.backup.ContactsTask;
import de.melverel.xtransfer.backup.MmsTask;
import de.melverel.xtransfer.backup.SmsBackupTask;
import de.melverel.xtransfer.p2p.P2pController;
import de.melverel.xtransfer.restore.CallLogRestoreTask;
import de.melverel.xtransfer.restore.ContactsRestoreTask;
import de.melverel.xtransfer.restore.MmsRestoreTask;
import de.melverel.xtransfer.restore.SmsRestoreTask;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.PrefsUtils;
import de.melverel.xtransfer.util.TextCodec;
import de.melverel.xtransfer.util.WifiUtils;

import app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineImport {

/**
 * Type codes are compared with ==, so a code that matches no branch falls into the final else of
 * each method; for example, import and cancel treat any unmatched code like SMS.
 */
public static final long FILE_TYPE_CONTACTS =1;
public static final long FILE_TYPE_CALLLOGS =2;
public static final long FILE_TYPE_SMS      =3;
public static final long FILE_TYPE_IMAGES=4;
public static final long FILE_TYPE_VIDEOS=5;
public static final long FILE_TYPE_AUDIO=6;
public static final long FILE_TYPE_DOCS=8;
public static final long FILE_TYPE_APPS=10;
public static final long FILE_TYPE_MMS=11;

/**
 * Set on the first WTG_P_wd_init that finds GPS off, so the location prompt is shown at most once
 * per process.
 */
static boolean gpsWarningShown = false;



/**
 * Filled by detect_content_paths and read by WTG_P_get_content_paths; in this file only doc_paths
 * is cleared, so the other three lists keep directories from earlier detections and only gain new
 * ones.
 */
public static ArrayList<String> doc_paths = new ArrayList<String>();
public static ArrayList<String> image_paths =  new ArrayList<String>();
public static ArrayList<String> video_paths =  new ArrayList<String>();
public static ArrayList<String> audio_paths = new ArrayList<String>();
/**
 * Checked before every cursor row in detect_content_paths; nothing here resets it, so once it is
 * true every later query loop stops before its first row.
 */
public static boolean cancel_content_detection =false;

/**
 * Each new import replaces the stored task, so a cancel reaches only the most recently started
 * task of that type.
 */
private static SmsRestoreTask restoreSMSTask;
private static MmsRestoreTask restoreMMSTask;
private static ContactsRestoreTask  restoreContactsTask;
private static CallLogRestoreTask  restoreCallLogTask;
public static MediaFileObserver mediaFileObserver=null;
@SuppressLint("StaticFieldLeak")
private static P2pController wifiPeerHandler =null ;
private static LocationEnabler listener;

static {
  // Runs once, on first use of the class, so AppContext must already hold the controller by then
  // or Wi-Fi Direct stays unavailable for the process.
  if (AppContext.getP2pController() != null) {
    wifiPeerHandler = AppContext.getP2pController();
  }
}


  public static void WTG_P_browse_folder(String folderUrl)
  {

  }


public static String WTG_P_create_accessible_file(String fn)
  {
    return "";
  }
public static void WTG_P_delete_accessible_file(String filePath)
  {

  }
public static String WTG_P_get_accessible_file_path(String filepath, int nAllowWritingFlag)
  {
    return "";
  }
/**
 * Returns a snapshot array of the current list, so later detection does not change an array
 * already returned; any other type code gets an empty array, e.g. FILE_TYPE_CONTACTS (1) yields
 * length 0.
 */
public static String[] WTG_P_get_content_paths(long data_type) {


    String[] lstDirs;
    ArrayList<String> content_paths = new ArrayList<String>();

    if (data_type == EngineImport.FILE_TYPE_DOCS)
    {
        lstDirs = EngineImport.doc_paths.toArray( new String[0]);
    }

    else if (data_type == EngineImport.FILE_TYPE_IMAGES || data_type == EngineImport.FILE_TYPE_VIDEOS || data_type == EngineImport.FILE_TYPE_AUDIO) {

        if(data_type == EngineImport.FILE_TYPE_IMAGES) {
            lstDirs = EngineImport.image_paths.toArray(new String[0]);
        }
        else if(data_type == EngineImport.FILE_TYPE_VIDEOS) {
            lstDirs = EngineImport.video_paths.toArray(new String[0]);
        }
        else {
            lstDirs = EngineImport.audio_paths.toArray(new String[0]);
        }

    }

    else
    {
        lstDirs = content_paths.toArray( new String[0]);
    }
  return  lstDirs;
}
public static String WTG_P_get_user_docs_path()
  {

    return DeviceUtils.getPublicDirectory(Environment.DIRECTORY_DOCUMENTS);
  }
public static void WTG_P_save_file_to_media(String FileName, int nMediaType)
{

}
public static void WTG_P_scan_qr_code()  {



}

/**
 * Detection needs both read and write storage permission; the results are normalized to 0/1 so
 * both can be tested together.
 */
public static void WTG_P_detect_content_paths()
{
  Context context = AppContext.getContext().getApplicationContext();
  int permissionCheckRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
  int permissionCheckWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
    permissionCheckRead = 0;
  } else {
    permissionCheckRead = 1;
  }

  if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
    permissionCheckWrite = 0;
  } else {
    permissionCheckWrite = 1;
  }
  if ((permissionCheckWrite != 0) && (permissionCheckRead != 0)) {
    startDetectingContentPaths();
  } else {


  // Without both permissions, no request is made; the engine is told detection failed, on a
  // separate thread like the success report.
  new Thread(new Runnable() {
    @Override
    public void run() {

      EngineExport.WTG_xfer_on_detect_content_paths(false);

    }
  }).start();
}}



public static String[] WTG_P_enum_files(int fileType) {
    String[] content_paths = new String[0];

    return content_paths;
}

/**
 * Stops the observer and the peer handler before System.exit(0), because the process ends there
 * and no later cleanup runs.
 */
public static void WTG_P_exit_app() {
    if (EngineImport.mediaFileObserver != null)
    {
      EngineImport.mediaFileObserver.stopWatching();
    }

    EngineImport.mediaFileObserver = null;

    if (EngineImport.wifiPeerHandler != null) {
      EngineImport.wifiPeerHandler.stop(AppContext.getLocationEnabler());
    }
    EngineImport.wifiPeerHandler = null;

    System.exit(0);
}

/**
 * Missing write permission is handled first. Contacts then asks for it with request code 0, and
 * every other type reports failure at once: status false and an empty path. With permission, each
 * type checks its own read permission. When it is granted, a task is started or, for apps, the
 * export runs directly. Types with no branch, such as images, do nothing here.
 */
public static void WTG_P_export_data(final long nFileType)
{
    Log.e("WTGMMS", " EngineIMport - WTG_P_export_data  - nFileType - " + nFileType);

    if (DeviceUtils.isPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {

        if(nFileType == FILE_TYPE_CONTACTS) {
            DeviceUtils.requestRuntimePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0L);
        }

        else

       {
         new Thread(new Runnable() {
         @Override
         public void run() {

           EngineExport.WTG_xfer_on_export_data_status(nFileType, false, (short) 0, (short) 0);
           EngineExport.WTG_xfer_on_export_data(nFileType, "",  (short) 0, 0);

         }
         }).start();
       }

    }

    else {
        if (nFileType == FILE_TYPE_APPS)
        {
            // Builds and writes the list on the caller's thread, so both callbacks fire before
            // this method returns.
            File fn = getInstalledAppsList();
            // null when the list could not be written
            EngineExport.WTG_xfer_on_export_data_status(FILE_TYPE_APPS, fn != null, (short)0, (short)0);
            EngineExport.WTG_xfer_on_export_data(FILE_TYPE_APPS, fn == null ? "" : fn.toString(),  (short) 0, 0);

        }

        else if(nFileType == FILE_TYPE_CONTACTS)
        {
            // Contacts export also needs camera permission, and above API 28 fine location; if any
            // of these is missing, the request is made with READ_CONTACTS and FILE_TYPE_CONTACTS
            // as its code.
            if(DeviceUtils.isPermissionMissing(Manifest.permission.READ_CONTACTS)|| DeviceUtils.isPermissionMissing(Manifest.permission.CAMERA) || (Build.VERSION.SDK_INT > 28 && DeviceUtils.isPermissionMissing(Manifest.permission.ACCESS_FINE_LOCATION)) ) {
                DeviceUtils.requestRuntimePermissions(Manifest.permission.READ_CONTACTS, FILE_TYPE_CONTACTS);
            }
            else
            {
              new ContactsTask().execute();
            }
        }

        else if(nFileType == FILE_TYPE_CALLLOGS)
        {
            if(DeviceUtils.isPermissionMissing(Manifest.permission.READ_CALL_LOG)) {
                DeviceUtils.requestRuntimePermissions(Manifest.permission.READ_CALL_LOG, FILE_TYPE_CALLLOGS);
            }
            else
            {
              new CallLogTask().execute();
            }
        }

        else if(nFileType == FILE_TYPE_SMS || nFileType == FILE_TYPE_MMS)
        {
            if(DeviceUtils.isPermissionMissing(Manifest.permission.READ_SMS)) {
                // SMS and MMS share READ_SMS; passing nFileType as the request code lets the
                // permission result resume the right type.
                DeviceUtils.requestRuntimePermissions(Manifest.permission.READ_SMS, nFileType);
            }
            else
            {
              BackupSMSOrMMS(nFileType);
            }

        }
    }
}


public static void WTG_P_get_mhc_app()
{
  // Opens a store listing through the market scheme; if no app handles that scheme, the exception
  // is only logged.
  Uri uri = Uri.parse("market://details?id=com.example.devicecheck&referrer=utm_source%3Dx-transfer");
  Intent it = new Intent(Intent.ACTION_VIEW,uri);
  try{
    AppContext.getContext().startActivity(it);
  }catch(android.content.ActivityNotFoundException anfe){
    Log.e("EngineImport", "WTG_P_get_mhc_app - " + anfe);
  }
}


public static void WTG_P_get_wenewa_app()
{
  Uri uri = Uri.parse("market://details?id=com.example.newsapp&referrer=utm_source%3Dx-transfer");
  Intent it = new Intent(Intent.ACTION_VIEW,uri);
  try{
    AppContext.getContext().startActivity(it);
  }
  catch(android.content.ActivityNotFoundException anfe){
    Log.e("EngineImport", "WTG_P_get_wenewa_app - " + anfe);
  }

}

public static String WTG_P_get_bssid() {
    return WifiUtils.getBssid(AppContext.getContext());
}

public static long WTG_P_get_cfg_int(String sKey) {
    return PrefsUtils.getIntPref(AppContext.getContext().getApplicationContext(), sKey);
}

public static String WTG_P_get_cfg_string(String sKey) {
    return PrefsUtils.getStringPref(AppContext.getContext().getApplicationContext() ,sKey);
}

public static String WTG_P_get_ip_address() {
    return WifiUtils.getLocalIpAddress(AppContext.getContext());
}

public static long WTG_P_get_space_available() {
    return DeviceUtils.getFreeStorageBytes();
}

/**
 * Android can return the SSID wrapped in double quotes, e.g. "\"HomeNet\"" becomes "HomeNet";
 * quotes inside the name are removed too.
 */
public static String WTG_P_get_ssid() {
  Context c = AppContext.getContext();
  String strSSID = WifiUtils.getSsid(c);
  strSSID = strSSID.replace("\"", "");
  return strSSID;
}

/**
 * Contacts and call logs are restored directly. Every other type stores the source path and the
 * current default SMS package in preferences, then tells the task whether this app is the default.
 * If the platform reports no default package, equals(null) gives false.
 */
public static void WTG_P_import_data(long nFileType, String sFilePath) {


  if (nFileType == FILE_TYPE_CONTACTS) {
    restoreContactsTask = new ContactsRestoreTask(sFilePath);
    restoreContactsTask.execute();
  } else if (nFileType == FILE_TYPE_CALLLOGS) {
    restoreCallLogTask = new CallLogRestoreTask(sFilePath);
    restoreCallLogTask.execute();
  } else {
    String sDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());

    PrefsUtils.putStringPref(AppContext.getContext().getApplicationContext(), "filePath", sFilePath);
    // WTG_P_open_messaging_app later reads this key to launch the messaging app that was default
    // when the import started.
    PrefsUtils.putStringPref(AppContext.getContext().getApplicationContext(), "defaultsms", sDefaultSmsApp);

    boolean defaultApp = AppContext.getContext().getPackageName().equals(sDefaultSmsApp);
    DebugLog.log("SMS -  WTG_P_import_data ", "sDefaultSmsApp - " + sDefaultSmsApp);
    DebugLog.log("SMS -  WTG_P_import_data ", "sFilePath - " + sFilePath);

    restoreSMSOrMMS(nFileType, sFilePath, defaultApp);
  }
}



/**
 * Runs on a new thread. Below Android 7 the APK is passed as a file Uri; from 7 on it goes through
 * FileProvider with authority package name + ".provider", which must match the manifest provider.
 * Any exception is only logged.
 */
public static void WTG_P_install_app(final String filepath) {
  new Thread(new Runnable() {
    @Override
    public void run() {
      try {
        File toInstall = new File(filepath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

          intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");

        } else {
          // Android 7. and ...
          if (Build.VERSION.SDK_INT >= 26) {
            boolean allowed = AppContext.getContext().getApplicationContext().getPackageManager().canRequestPackageInstalls();
            // From API 26, if this app may not install packages, the settings page is opened and
            // nothing is installed; the caller must call again after the user allows it.
            if (!allowed) {
              Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + AppContext.getContext().getPackageName()));
              AppContext.getContext().startActivity(i);
              return;
            }


          }
          apkUri = FileProvider.getUriForFile(AppContext.getContext(), AppContext.getContext().getApplicationContext().getPackageName() + ".provider", toInstall);
          intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
          // The installer gets read access to the content Uri only through this flag.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }


        AppContext.getContext().startActivity(intent);
      } catch (Exception e) {
        Log.e("APK", "Exception: " + e);
      }
    }
  }).start();

}

public static void WTG_P_launch_url(String url) {
  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  AppContext.getContext().startActivity(browserIntent);


}

/**
 * Reads the package stored by WTG_P_import_data rather than asking the platform again, so it
 * launches the app that was default before the restore.
 */
public static void WTG_P_open_messaging_app() {

    String sDefaultSmsApp = PrefsUtils.getStringPref(AppContext.getContext().getApplicationContext(),"defaultsms");
    PackageManager manager = AppContext.getContext().getPackageManager();
    Intent i = manager.getLaunchIntentForPackage(sDefaultSmsApp);

    // no launch intent when no default SMS app was stored or it has no launcher activity
    if (i != null)
      AppContext.getContext().startActivity(i);
}



public static void WTG_P_prevent_sleep(boolean bWantLock)
{
  DeviceUtils.setWakeLock(bWantLock);

}



/**
 * cancel(true) lets the task's thread be interrupted; MMS has its own branch, and any other
 * unmatched code reaches the SMS task.
 */
public static void WTG_P_cancel_import(long nFileType)
{
    // A type whose import was never started has no task to cancel.
    if (nFileType == EngineImport.FILE_TYPE_CONTACTS)
    {
        if (restoreContactsTask != null)
            restoreContactsTask.cancel(true);

    }
    else if(nFileType == EngineImport.FILE_TYPE_CALLLOGS)
    {
        if (restoreCallLogTask != null)
            restoreCallLogTask.cancel(true);
    }
    else if(nFileType == EngineImport.FILE_TYPE_MMS)
    {
        if (restoreMMSTask != null)
            restoreMMSTask.cancel(true);
    }
    else if (restoreSMSTask != null)
    {
        Log.e("SMSTASK", "" + restoreSMSTask.getStatus());

        restoreSMSTask.cancel(true);
    }


}

public static void WTG_P_contact_via_email(String email, String tag)
{
  Intent email_intent = new Intent(Intent.ACTION_SEND);
  // The rfc822 type limits the chooser to apps that declare they handle mail; any failure to start
  // one is logged and ignored.
  email_intent.setType("message/rfc822");
  email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
  email_intent.putExtra(Intent.EXTRA_SUBJECT, tag);
    try
    {
        AppContext.getContext().startActivity(email_intent);
    }
    catch (Exception e)
    {
        Log.e("EngineImport", "WTG_P_contact_via_email - " + e );
    }

}


public static void WTG_P_share_app(String text) {
  try {
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "X-Transfer");
    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
    // Wrapped in a chooser so the user picks the target app; a failure is only logged.
    AppContext.getContext().startActivity(Intent.createChooser(sharingIntent, "X-Transfer"));
  } catch (Exception e) {
    Log.e("EngineImport", "WTG_P_share_app - " + e);
  }
}

public static void WTG_P_store_cfg_int(String sKey, long nValue) {

    // The value is narrowed to int, so only the low 32 bits are kept: 4294967297 is stored as 1,
    // and WTG_P_get_cfg_int returns 1.
    PrefsUtils.putIntPref(AppContext.getContext().getApplicationContext(), sKey, (int) nValue);
}

public static void WTG_P_store_cfg_string(String sKey, String sValue) {
    PrefsUtils.putStringPref(AppContext.getContext().getApplicationContext(), sKey, sValue);
}

public static void WTG_P_rate_app() {
    Uri uri = Uri.parse("market://details?id=" +  AppContext.getContext().getPackageName());
    Intent it = new Intent(Intent.ACTION_VIEW, uri);
    try{
        AppContext.getContext().startActivity(it);
    }
    catch (android.content.ActivityNotFoundException anfe){
        Log.e("EngineImport", "WTG_P_rate_app - " + anfe);
    }
}


public static void WTG_P_sync_media(String path)
{
    File fileOrDirectory = new File(path);
    // Takes a file or a directory and scans it recursively so the media store picks up transferred
    // files.
    DeviceUtils.scanFileRecursively(fileOrDirectory);
}

 public static void WTG_P_wd_connect(String mac) {
     wifiPeerHandler.connect(mac);
}

public static void WTG_P_wd_disconnect() {
  wifiPeerHandler.stop(AppContext.getLocationEnabler());


}



/**
 * Above API 28 with GPS off, the first call reports GPS as off to the engine and asks the
 * LocationEnabler to turn location on. The handler is started and discovery begun on a new thread
 * either way, start before discoverPeers.
 */
public static void WTG_P_wd_init(final boolean bWantGroup) {
    if (!gpsWarningShown)
    {
        if ((Build.VERSION.SDK_INT > 28) &&
                (!DeviceUtils.isGpsEnabled(AppContext.getContext()))) {
            gpsWarningShown = true;

            EngineExport.WTG_wd_on_gps_status(false);
            listener = AppContext.getLocationEnabler();
            listener.enableLocation();
        }
    }
    new Thread(new Runnable() {
        @Override
        public void run() {

            wifiPeerHandler.start(bWantGroup, AppContext.getLocationEnabler());
            wifiPeerHandler.discoverPeers();
        }
    }).start();

}

/**
 * Reports false while a hotspot is on or when no controller was captured; otherwise the platform
 * check decides.
 */
public static boolean WTG_P_wd_is_available() {
    if (WifiUtils.isHotspotEnabled())
        return false;

    if (wifiPeerHandler == null)
        return false;

    final Context c = AppContext.getContext().getApplicationContext();
    return P2pController.isWifiDirectAvailable(c);

}

/**
 * Runs on a new thread: stops any previous observer, resets doc_paths to Documents and Downloads,
 * then queries images, videos, audio and documents in turn. The lists are handed to the new
 * observer only after all queries finish, so it watches every directory found, and only then does
 * the engine get true.
 */
public static void startDetectingContentPaths()
{
  new Thread(new Runnable() {
    @Override
    public void run() {

      if (mediaFileObserver != null) {
        mediaFileObserver.stopWatching();
      }

      mediaFileObserver = new MediaFileObserver();


      doc_paths.clear();
      doc_paths.add(DeviceUtils.getPublicDirectory(Environment.DIRECTORY_DOCUMENTS));
      doc_paths.add(DeviceUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS));
      detect_content_paths(FILE_TYPE_IMAGES);
      detect_content_paths(FILE_TYPE_VIDEOS);
      detect_content_paths(FILE_TYPE_AUDIO);
      detect_content_paths(FILE_TYPE_DOCS);

      if (mediaFileObserver != null) {
        mediaFileObserver.addWatchedPaths(doc_paths);
        mediaFileObserver.addWatchedPaths(image_paths);
        mediaFileObserver.addWatchedPaths(video_paths);
        mediaFileObserver.addWatchedPaths(audio_paths);
        mediaFileObserver.startWatching();
      } else {
        DebugLog.log("EngineImport", "startDetectingContentPaths - mediaFileObserver is null");
      }

      EngineExport.WTG_xfer_on_detect_content_paths(true);
    }
  }).start();
}


/**
 * Chooses the content Uri and DATA column for the type, then reduces each row's file path to its
 * parent directory and adds it to that type's list if not already there. For example
 * "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" adds "/storage/emulated/0/DCIM/Camera". Rows with a
 * null path or no '/' are skipped. Each contains() scans the list, so the cost grows with the
 * number of directories found.
 */
public static void detect_content_paths(long FileType)
{
  Context context = AppContext.getContext().getApplicationContext();
  Cursor cs;
  // A one-element array so the same value can serve both as the query projection and as the column
  // to read.
  String column_keys[] = {null};
  Uri uri = null;
  String sel = null;

  if (FileType == EngineImport.FILE_TYPE_IMAGES) {
    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    column_keys[0] = MediaStore.Images.Media.DATA;
  } else if (FileType != EngineImport.FILE_TYPE_DOCS) {
    // videos, everything else is treated as audio
    uri = (FileType == FILE_TYPE_VIDEOS)?
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI:
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    column_keys[0] = (FileType == FILE_TYPE_VIDEOS)?MediaStore.Video.Media.DATA:
        MediaStore.Audio.Media.DATA;
  } else {
    // documents: non-media entries of the files table
    uri = MediaStore.Files.getContentUri("external");
    column_keys[0] = MediaStore.Files.FileColumns.DATA;
    sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "=0";

  }

  ContentResolver cursorResolver = context.getContentResolver();

  // documents are queried with all columns
  cs = cursorResolver.query(uri, (FileType == FILE_TYPE_DOCS) ? null : column_keys, sel, null, null);
  if (cs != null) {
    String column_key = column_keys[0];
    while (!cancel_content_detection && cs.moveToNext()) {

      String filepath = cs.getString(cs.getColumnIndex(column_key));

      if(filepath == null){
          continue;
      }
      // A path with no '/' has no parent directory to record.
      int fsl = filepath.lastIndexOf('/');
      if (fsl == -1) {
          continue;
      }

      filepath = filepath.substring(0, fsl);
      if (FileType == FILE_TYPE_IMAGES) {
        if (!image_paths.contains(filepath))
          image_paths.add(filepath);

      } else if (FileType == FILE_TYPE_VIDEOS) {
      if (!video_paths.contains(filepath))
        video_paths.add(filepath);
      } else if (FileType == FILE_TYPE_DOCS){
        // Substring tests, so they also match longer names: "/storage/emulated/0/cachefiles" and
        // any hidden "/.name" directory are skipped as well as "/Android" paths.
        if((filepath.contains("/Android")) || (filepath.contains("/data/data")) || (filepath.contains("/.")) || (filepath.contains("/LOST.DIR")) || (filepath.contains("/cache")))
        {
          continue;
        }
        Log.e( "Documents", filepath);
        if (!doc_paths.contains(filepath))
          doc_paths.add(filepath);

      } else {
        if (!audio_paths.contains(filepath))
          audio_paths.add(filepath);
      }

    }
    cs.close();
  }
}


public static String WTG_P_interact_get_api_endpoint()
  {
    // Endpoint comes from a string resource, so it is fixed at build time.
    return AppContext.getContext().getString(R.string.intractableServerURL);
  }

public static long WTG_P_interact_get_device_id() {
    return Interact.deviceID;
}

public static String WTG_P_interact_get_login_token() {
    return Interact.loginTokenBase64;
}

public static long WTG_P_interact_get_user_id() {
    return Interact.accountID;
}

public static boolean WTG_P_interact_is_logged_in() {
    return Interact.loggedIn;
}

public static void WTG_P_interact_permit_peer(long aid, long did) {
    EngineExport.create_permissions(aid, did, 5, 5);
}

public static void on_interact_login_failure(short code) {
    Log.e("EngineImport", "on_interact_login_failure - " + code);

    // Auto-registration runs only while Interact's trigger flag is still false, so repeated
    // failures do not create more accounts.
    if (!Interact.autoRegisterTriggered) {
        Interact.createAutoAccount();
    }
    }

/**
 * Records the ids and token in Interact's fields and in preferences. The Base64 form of the
 * TextCodec-encoded token is what WTG_P_interact_get_login_token returns. Only then is the engine
 * told the connection is up.
 */
public static void on_interact_login_success(String account_name, long account_id, long device_id,
                                             String share_uuid, int share_status, long since_id,
                                             String latest_tick) {
    Log.e("EngineImport", "on_interact_login_success");

    Interact.accountID = account_id;
    Interact.deviceID = device_id;
    Interact.loginToken = latest_tick;
    Interact.loginTokenBase64=Base64.encodeToString(TextCodec.encode(latest_tick),
        Base64.DEFAULT);
    Interact.loggedIn=true;

    PrefsUtils.putStringPref(AppContext.getContext().getApplicationContext(), "token", latest_tick);


    //Save account ID in prefs.
  PrefsUtils.putLongPref(AppContext.getContext().getApplicationContext(), "account_id", account_id);

    //Save client ID in prefs.
  PrefsUtils.putLongPref(AppContext.getContext().getApplicationContext(), "device_id", device_id);

    EngineExport.WTG_interact_on_connection_changed(true);
}

public static void on_interact_transport_error() {
    Log.e("EngineImport", "on_interact_transport_error");
  // Clears both flags together, so WTG_P_interact_is_logged_in reports false until the next
  // successful login.
  Interact.connected = Interact.loggedIn = false;
  EngineExport.WTG_interact_on_connection_changed(false);
}

public static void on_intractable_create_account_auto(long a_id, long c_id, String token) {
    Log.e("EngineImport", "on_intractable_create_account_auto - account id: " + a_id);
    // An account id of 0 means no account was created, so no state or preference changes.
    if (a_id == 0)
        return;

    Interact.accountID = a_id;
    Interact.deviceID = c_id;
    Interact.loginToken = token;
    // Stored like a login, but loggedIn is not set here; the token login started below is what
    // follows.
    Interact.loginTokenBase64 =
        Base64.encodeToString(TextCodec.encode(token), Base64.DEFAULT);


      //Save token in prefs.
  PrefsUtils.putStringPref(AppContext.getContext().getApplicationContext(), "token", token);

      //Save account ID in prefs.
  PrefsUtils.putLongPref(AppContext.getContext().getApplicationContext(), "account_id", a_id);

      //Save client ID in prefs.
  PrefsUtils.putLongPref(AppContext.getContext().getApplicationContext(), "device_id", c_id);

      EngineExport.interact_login_with_token(c_id, token);


}

/**
 * Any type other than SMS starts an MMS backup.
 */
public static void BackupSMSOrMMS(long type)
{
    if (type == FILE_TYPE_SMS)
        new SmsBackupTask().execute();
    else
        new MmsTask().execute();
}

/**
 * The task is kept in a static field so WTG_P_cancel_import can stop it; any type other than SMS
 * restores MMS.
 */
public static void restoreSMSOrMMS(final long nFileType, final String xml, boolean defaultApp)
{

    if (nFileType == FILE_TYPE_SMS)
    {
      restoreSMSTask = new SmsRestoreTask(xml, defaultApp);
      restoreSMSTask.execute();
    }
    else{
        restoreMMSTask = new MmsRestoreTask(xml, defaultApp);
        restoreMMSTask.execute();
    }
}

public static void resumeSMSTask(final String xml)
{
    // Restarts the SMS restore with defaultApp true and replaces the stored task, so a cancel
    // reaches this new one.
    EngineImport.restoreSMSTask = new SmsRestoreTask(xml, true);
    EngineImport.restoreSMSTask.execute();
}



/**
 * Collects name, package and source path of each installed package without the system flag into a
 * JSON array. A JSONException skips only that app. The array goes to apps.json, using the
 * platform's default charset for the bytes. Returns null when writing fails, which
 * WTG_P_export_data reports as a failed export.
 */
public static File getInstalledAppsList() {
  JSONArray app_list_json_final = new JSONArray();

  PackageManager pm = AppContext.getContext().getPackageManager();
  List<PackageInfo> pack = pm.getInstalledPackages(0);
  for (int i = 0; i < pack.size(); i++) {
    JSONObject app_info_json = new JSONObject();
    PackageInfo p = pack.get(i);
    if (!isSystemPackage(p)) {
      String appName = p.applicationInfo.loadLabel(pm).toString();
      String pkg_name = p.applicationInfo.packageName;
      String path = p.applicationInfo.sourceDir;
      try {
        app_info_json.put("name", appName);
        app_info_json.put("package", pkg_name);
        app_info_json.put("path", path);
        app_list_json_final.put(app_info_json);
      } catch (JSONException e) {
        Log.e("APPS LIST", "failed to make json obj" + e.toString());
      }
    }
  }
  String apps_list_file = DeviceUtils.getAppFilePath("apps.json");
  File f = new File(apps_list_file);
  FileOutputStream fileOutputStream = null;
  try {
    fileOutputStream = new FileOutputStream(f);
    fileOutputStream.write(app_list_json_final.toString().getBytes());
    fileOutputStream.close();
  }
  catch (IOException e) {
    Log.e("APPS LIST", "file handling exception" + e.toString());
    try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException ignored) { }
    return null;
  }

  return f;
  }

  private static boolean isSystemPackage(PackageInfo p)
{
  // Updated system apps also carry FLAG_SYSTEM, so they are left out of the list too.
  return ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
  }

  /**
   * Maps the activity name to a TrackingEvents code; a name with no case keeps the SCREEN_OPEN
   * default before it is reported.
   */
  public static void WTG_P_send_app_usage(String activity, String details)
{
  Log.e("EngineImport", "App usage: " + activity + ", " + details);
    // unknown activities are reported like "screen"
    int eventCode = TrackingEvents.SCREEN_OPEN;
    switch (activity)
    {
      case "screen":
        eventCode = TrackingEvents.SCREEN_OPEN;
        break;
      case "click":
        eventCode = TrackingEvents.USER_CLICK;
        break;
      case "transfer_done":
        eventCode = TrackingEvents.TRANSFER_DONE;
        break;
      case "data_enum":
        eventCode = TrackingEvents.DATA_ENUMERATION;
        break;
      case "peer_detection":
        eventCode = TrackingEvents.PEER_DETECTION;
        break;
      case "peer_connection":
        eventCode = TrackingEvents.PEER_CONNECTION;
        break;
      case "data_import":
        eventCode = TrackingEvents.DATA_IMPORT;
        break;
    }

  EngineExport.report_software_use(eventCode, details, true, 0);

}

}
