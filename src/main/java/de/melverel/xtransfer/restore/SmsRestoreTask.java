/*
 * Restores text messages from an XML backup into the device SMS provider on a background thread,
 * then hands off to an MMS restore or reverts the default SMS app. onPreExecute reads the stored
 * "defaultsms" package and may launch a default-app or SMS-role prompt and cancel the task.
 * restoreSms reads flat name/value entries and assembles each message from six tags, then inserts
 * it unless a message with the same date already exists. Progress, completion and failure go to
 * EngineExport with message counts. The fields number through type carry the message being
 * assembled across loop iterations, so one instance must not run restoreSms concurrently.
 */
package de.melverel.xtransfer.restore;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.melverel.xtransfer.Constants;
import de.melverel.xtransfer.support.BackupEntry;
import de.melverel.xtransfer.support.BackupXmlReader;
import de.melverel.xtransfer.support.SMSReceiver;
import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;
import de.melverel.xtransfer.support.ThreadIdResolver;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.PrefsUtils;

import app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

/**
 * Async task that restores the SMS
 * from a backup file
 */
public class SmsRestoreTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Set to this in onPreExecute so that restoreSms can cancel the task. restoreSms therefore
     * needs onPreExecute to have run first, because its empty-backup path cancels through this
     * field.
     */
    private AsyncTask<Void, Integer, Void> task = null;
    File backupFile;
    int totalCount = 0;
    String path;
    boolean skipDefaultPrompt;
    private InputStream input = null;
    /**
     * Holds the "defaultsms" preference. PrefsUtils returns "" when it was never stored, so the
     * pre-Q comparison then fails and the prompt is shown unless skipDefaultPrompt is set.
     */
    String defaultSmsPackage = "";
    /**
     * One resolver is shared by every insertSms call in this run.
     */
    private ThreadIdResolver session = new ThreadIdResolver();
    /**
     * Parts of the message being assembled. Each stays null until its tag is read, and all six are
     * reset after an insert.
     */
    private String number;
    private String read;
    private String date;
    private String body;
    private String status;
    private String type;

    public SmsRestoreTask(String filePath, boolean skipDefaultPrompt) {
        path = filePath;
        this.skipDefaultPrompt = skipDefaultPrompt;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        DebugLog.log("SMS -  doInBackground", "sms restore - starts");
        restoreSms();
        DebugLog.log("SMS -  doInBackground", "sms restore - ends");
        return null;
    }

    @Override
    protected void onPreExecute() {
        task = this;
        backupFile = new File(path);
        defaultSmsPackage = PrefsUtils.getStringPref(AppContext.getContext().getApplicationContext(),
                "defaultsms");
        // A missing READ_SMS permission reports a failed SMS import with zero counts but does not
        // stop the task. A SecurityException from the later query is caught and sets the total to
        // zero.
        if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_SMS, false, (short) 0, (short) 0);
            DebugLog.log("SMS -  onPreExecute", "SMS permission not granted");
        }

        // From Q the SMS role is requested through RoleManager. Older KitKat-or-newer devices use
        // SetDefaultMessageAppActivity unless the stored "defaultsms" package is already this app
        // or the caller set skipDefaultPrompt. Either prompt uses REQ_CODE_SMS_RESTORE and cancels
        // this task, so the restore has to be started again after the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = AppContext.getContext().getSystemService(RoleManager.class);
            if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    ((Activity) AppContext.getContext()).startActivityForResult(roleRequestIntent, Constants.REQ_CODE_SMS_RESTORE);
                    task.cancel(true);
                }
            }

        } else {
            if (DeviceUtils.isKitKatOrNewer()) {
                if (!defaultSmsPackage.equals(AppContext.getContext().getPackageName()) && !skipDefaultPrompt) {
                    Intent intent = new Intent(AppContext.getContext(), SetDefaultMessageAppActivity.class);
                    intent.putExtra("defaultSmsApplication", AppContext.getContext().getPackageName());
                    ((Activity) AppContext.getContext()).startActivityForResult(intent, Constants.REQ_CODE_SMS_RESTORE);
                    task.cancel(true);
                }
            }

        }

    }

    @Override
    protected void onPostExecute(final Void unused) {

        // Looks for mms.json in the same folder as the SMS backup. When it is found, the MMS
        // restore runs next and this method leaves the default SMS app as it is; otherwise the app
        // is reverted here.
        String parentFolder = backupFile.getParent();
        File mmsFile = new File(parentFolder + File.separator + "mms.json");
        if (mmsFile.exists()) {
            new MmsRestoreTask(mmsFile.toString(), true).execute();
        } else {
            DeviceUtils.revertDefaultSmsApp();
        }
    }

    public void restoreSms() {
        Cursor cursor = null;
        try {
            backupFile = new File(path);
            BackupXmlReader reader = new BackupXmlReader();
            input = new FileInputStream(backupFile);

            DebugLog.log("SMS -  restoreSMS", "File path - " + backupFile);

            // The reader returns a flat list of name/value entries. The total is taken as the
            // entry count divided by seven, so 70 entries count as 10 messages and 6 entries as 0.
            ArrayList<BackupEntry> result = reader.read(input, "sms");
            this.totalCount = (result.size() / 7);
            DebugLog.log("SMS -  restoreSMS", "nTotalSMS - " + totalCount);

            try {
                // All existing messages, newest first, are loaded once and read only for their
                // date column when checking for duplicates.
                cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms"), null, null, null,
                        "date desc");
            } catch (SecurityException e) {
                this.totalCount = 0;
                DebugLog.log("SMS -  restoreSMS", "SecurityException  - " + e);
            }

            if (this.totalCount == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_SMS, false, (short) 0,
                        (short) 0);// no phone sms transfer required
                // onPostExecute will not run after the cancel, so the default SMS app is reverted
                // here.
                DeviceUtils.revertDefaultSmsApp();
                task.cancel(true);
                DebugLog.log("SMS -  restoreSMS", "sms count - 0");
                input.close();
                return;
            }

            // i counts entries, not messages.
            int i = 0;
            if (result.size() != 0) {

                while (i < result.size()) {

                    // Cancellation is checked before each entry. Stopping here reverts the default
                    // SMS app and leaves later messages uninserted, but the final report is still
                    // sent with the entries done so far.
                    if (isCancelled()) {
                        DeviceUtils.revertDefaultSmsApp();
                        break;
                    }

                    String tag;
                    tag = result.get(i).getName();
                    String value = result.get(i).getValue();

                    // Tags match case-insensitively and unknown tags are ignored. A repeated tag
                    // overwrites the earlier value while the message is still incomplete.
                    if (tag.equalsIgnoreCase("number")) {

                        this.number = value;
                        DebugLog.log("SMS -  restoreSMS", "sNumber- " + this.number);
                    } else if (tag.equalsIgnoreCase("read")) {
                        this.read = value;
                    } else if (tag.equalsIgnoreCase("date")) {
                        this.date = value;
                        DebugLog.log("SMS -  restoreSMS", "time - " + date);
                    } else if (tag.equalsIgnoreCase("body")) {
                        try {
                            // Bodies are kept URL-encoded in the backup, so "Hi%20there" or
                            // "Hi+there" becomes "Hi there".
                            this.body = URLDecoder.decode(value, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (tag.equalsIgnoreCase("status")) {
                        this.status = value;
                    } else if (tag.equalsIgnoreCase("type")) {
                        this.type = value;
                    }

                    // A message is inserted only once all six parts are set, so it completes on
                    // whichever of its tags arrives last, in any order.
                    if (number != null && read != null && date != null && body != null && status != null
                            && type != null) {
                        boolean isSMSPresent = false;
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                for (int each = 0; each < cursor.getCount(); each++) {
                                    cursor.moveToPosition(each);
                                    String dateThread = cursor.getString(cursor.getColumnIndex("date"));
                                    // A backup message counts as already present when any existing
                                    // message has exactly the same date string; body and number
                                    // are not compared.
                                    if (dateThread.equals(date)) {
                                        isSMSPresent = true;
                                        break;
                                    }
                                }
                            }
                        }
                        DebugLog.log("SMS -  restoreSMS", "SMS already exist - " + isSMSPresent);
                        if (!isSMSPresent)
                            SMSReceiver.insertSms(AppContext.getContext(), session, number, read, date, body, status, type);

                        // Clearing the parts after each message makes the next one wait for all
                        // six tags again.
                        number = null;
                        read = null;
                        date = null;
                        body = null;
                        status = null;
                        type = null;

                    }

                    i++;

                    // Progress goes out every 70 entries and reports i / 7, for example 10 at i =
                    // 70 and 20 at i = 140. The short casts wrap for counts above 32767.
                    if (i % 70 == 0) {
                        EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_SMS, true, (short) (i / 7),
                                (short) this.totalCount);
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                // The final report passes the messages done and the total, as the progress reports do.
                EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_SMS, true, (short) (i / 7),
                        (short) this.totalCount);
            }
        } catch (Exception e) {

            // Any exception while reading, parsing or inserting reports a failed import with zero
            // counts. Messages inserted before the exception stay in the provider.
            DebugLog.log("SMS -  restoreSMS", "Exception - " + e);
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_SMS, false, (short) 0,
                    (short) 0);
            if (cursor != null) {
                cursor.close();
            }
        }

        // The backup stream is closed after the loop or after an exception; the empty path closes
        // it before returning.
        try {
            // input is null when the FileInputStream constructor threw.
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
