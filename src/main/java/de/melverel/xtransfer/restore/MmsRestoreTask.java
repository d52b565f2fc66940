/*
 * Restores MMS messages from a JSON backup file into the device's MMS provider on a background
 * AsyncTask. onPreExecute may send the user to make this app the default SMS app, cancelling the
 * task when it does. Otherwise restoreMms reads the "mms" array, and for each message inserts the
 * message row, then its parts with any base64 data, then its addresses, all under the row id the
 * provider returned. Messages whose m_id and date are already in SharedStorage.sharedFilePaths are
 * skipped. onPostExecute calls DeviceUtils.revertDefaultSmsApp.
 */
package de.melverel.xtransfer.restore;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.AppContext;
import de.melverel.xtransfer.SharedStorage;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.PrefsUtils;
import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;

import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class MmsRestoreTask extends AsyncTask<Void, Integer, Void> {

    private AsyncTask<Void, Integer, Void> runningTask = null;
    /**
     * defaultSmsPackage is filled from the "defaultsms" preference in onPreExecute and compared
     * there with this app's package name.
     */
    String dataPath, defaultSmsPackage = "", logTag = "RestoreMMS";
    /**
     * When true, no default-app prompt is shown on versions before Android Q.
     */
    boolean skipDefaultPrompt;

    public MmsRestoreTask(String dataPath, boolean skipDefaultPrompt) {
        this.dataPath = dataPath;
        this.skipDefaultPrompt = skipDefaultPrompt;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        restoreMms(AppContext.getContext());
        return null;
    }

    @Override
    protected void onPreExecute() {
        runningTask = this;
        defaultSmsPackage = PrefsUtils.getStringPref(AppContext.getContext().getApplicationContext(), "defaultsms");
        // A missing READ_SMS permission is reported as a failed import, but the task is not
        // cancelled here, so the restore can still run.
        if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_MMS, false, (short) 0, (short) 0);
            DebugLog.log("SMS -  onPreExecute", "SMS permission not granted");
        }
        // From Android Q the SMS role is requested through RoleManager; older versions open their
        // own prompt activity instead. Either prompt cancels this task, so the restore does not
        // run now and onPostExecute, with revertDefaultSmsApp, is skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            RoleManager roleManager = AppContext.getContext().getSystemService(RoleManager.class);
            // When the SMS role does not exist, or is already held, no prompt is shown and the
            // restore runs.
            if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    // The cast below needs AppContext.getContext() to be an Activity; the result
                    // comes back under request code 997.
                    Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    ((Activity)AppContext.getContext()).startActivityForResult(roleRequestIntent,997);
                    runningTask.cancel(true);
                }
            }
        }else{
            // When isKitKatOrNewer is false, no prompt is shown and the restore runs.
            if (DeviceUtils.isKitKatOrNewer()) {
                // The restore runs at once if the stored default SMS package is already this app
                // or the caller asked to skip the prompt.
                if (defaultSmsPackage.equals(AppContext.getContext().getPackageName()) || skipDefaultPrompt) {

                } else {
                    Intent intent = new Intent(AppContext.getContext(), SetDefaultMessageAppActivity.class);
                    intent.putExtra("defaultSmsApplication", AppContext.getContext().getPackageName());
                    ((Activity) AppContext.getContext()).startActivityForResult(intent, 997);
                    runningTask.cancel(true);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs only when the task was not cancelled, so the default SMS app is reverted only after
        // a restore that actually ran.
        DeviceUtils.revertDefaultSmsApp();
    }

    public void restoreMms(Context context) {
        // Kept outside the try so the final status can report it; the same total goes into every
        // progress report.
        int totalMMSCount = 0;
        // Set by any part whose insert or data write throws; later parts and messages are still
        // restored.
        boolean partsLost = false;
        try {
            Uri mmsUri = Uri.parse("content://mms");
            // The whole backup is read into memory and parsed at once. A read or parse failure, or
            // a missing "mms" array, lands in the outer catch and reports failure with zero
            // counts.
            String jsonString = DeviceUtils.readFile(dataPath);
            JSONObject jsonObj = new JSONObject(jsonString);
            JSONObject jsonMms;
            JSONArray mmsArray;
            mmsArray = jsonObj.getJSONArray("mms");
            totalMMSCount = mmsArray.length();
            Log.e(logTag, "restoreMMS - total - " + totalMMSCount);
            for (int i = 0; i < mmsArray.length(); i++) {
                Iterator<String> iterator, addrIterator, jsonParts;
                JSONObject jOb1, jsonobj;
                ContentValues mmsAddrs;
                // A fresh set of values for each message; only the keys tested below are copied,
                // and any other key in "message" is ignored.
                ContentValues mmsValue = new ContentValues();
                jsonMms = mmsArray.getJSONObject(i);

                try{
                    String mmsId = "", mmsDate = "";
                    jOb1 = jsonMms.getJSONObject("message");
                    iterator = jOb1.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals("address")) {
                            String address = jOb1.getString(key);
                            // The address is turned into a Telephony thread id, creating the
                            // thread if needed, so the message joins the conversation for that
                            // address.
                            long threadId = Telephony.Threads.getOrCreateThreadId(AppContext.getContext(), address);
                            mmsValue.put("thread_id", threadId);
                            continue;
                        }
                        if (key.equals("ct_t")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("msg_box")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("rr")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("sub")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("read_status")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("read")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("m_size")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        if (key.equals("m_type")) {
                            mmsValue.put(key, jOb1.getString(key));
                            continue;
                        }
                        // m_id and date are also kept, because together they form the
                        // duplicate-check key below.
                        if (key.equals("m_id")) {
                            mmsId = jOb1.getString(key);
                            mmsValue.put(key, mmsId);
                            continue;
                        }
                        if (key.equals("date")) {
                            mmsDate = jOb1.getString(key);
                            mmsValue.put(key, mmsDate);
                            continue;
                        }

                    }
                    boolean present = false;
                    // With m_id "X1" and date "500" the key is "X1-500". A message with neither
                    // field gets "-", so every later message lacking both is skipped.
                    String sharedFileKey = mmsId + "-" + mmsDate;
                    if (SharedStorage.sharedFilePaths != null) {
                        if (SharedStorage.sharedFilePaths.size() > 0) {
                            for (int j = 0; j < SharedStorage.sharedFilePaths.size(); j++) {
                                if (SharedStorage.sharedFilePaths.get(j).equals(sharedFileKey)) {
                                    present = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!present) {
                        // The key is recorded before the insert, so a message whose insert fails
                        // is still skipped if it appears again.
                        SharedStorage.sharedFilePaths.add(sharedFileKey);
                        Uri res = AppContext.getContext().getContentResolver().insert(mmsUri, mmsValue);
                        if (res != null) {
                            // From here mmsId holds the provider's new row id, not the backup's
                            // m_id; the part and address URIs are built from it.
                            mmsId = res.getLastPathSegment().trim();
                        } else {
                            // Without its message row, the parts and addresses have nowhere to go.
                            continue;
                        }
                    } else {
                        // Duplicates send no progress report.
                        continue;
                    }

                    try {
                        JSONArray partsArray = jsonMms.getJSONArray("parts");
                        for (int k = 0; k < partsArray.length(); k++) {
                            mmsAddrs = new ContentValues();
                            // Each element is read as a string and parsed again, which accepts
                            // both nested objects and JSON text.
                            JSONObject json = new JSONObject(partsArray.getString(k));
                            jsonParts = json.keys();
                            String data = "";
                            while (jsonParts.hasNext()) {
                                String key = jsonParts.next();
                                // Only these part columns are copied. data is held back because it
                                // is written through a stream once the part row exists.
                                if (key.equals("seq") || key.equals("ct") || key.equals("name") || key.equals("chset") || key.equals("cl") || key.equals("text")) {
                                    mmsAddrs.put(key, json.getString(key));
                                    continue;
                                }
                                if (key.equals("data")) {
                                    data = json.getString(key);
                                    Log.e("ImageBytes ", "ImageBytes " + data.getBytes().length);
                                    continue;
                                }
                            }

                            String partURI = "content://mms/" + mmsId + "/part";
                            Uri partUri = Uri.parse(partURI);
                            Uri partInsUri = null;
                            try {
                                partInsUri = context.getContentResolver().insert(partUri, mmsAddrs);
                                // Binary data is written only for a part that has data and whose
                                // row was created; other parts keep just the copied columns such
                                // as text.
                                if (!data.equals("") && partInsUri != null) {

                                    // The data is decoded from base64 as a whole, then copied to
                                    // the part's stream in 256-byte chunks.
                                    byte[] partData = Base64.decodeBase64(data.getBytes("UTF-8"));
                                    OutputStream os = context.getContentResolver().openOutputStream(partInsUri);

                                    InputStream is = new ByteArrayInputStream(partData);
                                    byte[] buffer = new byte[256];
                                    for (int len = 0; (len = is.read(buffer)) != -1; ) {
                                        os.write(buffer, 0, len);
                                    }
                                    os.close();
                                    is.close();
                                }
                            } catch (Exception ix) {
                                // A failure here affects only this part, and the loop moves on to
                                // the next one.
                                Log.e(logTag, "message part restore failed  " + ix);
                                partsLost = true;
                            }
                        }
                    } catch (JSONException jex) {
                        // A missing or malformed parts array drops all parts of this message, but
                        // its addresses below are still restored.
                        jex.printStackTrace();
                        Log.e(logTag, "message parts array reading failed  " + jex);

                    }
                    try {
                        // One ContentValues is shared by all addresses, so a key set by an earlier
                        // address stays in later inserts unless that address sets it again.
                        mmsAddrs = new ContentValues();
                        // The array is read under the key "adress"; a backup without it leaves the
                        // message with no address rows.
                        JSONArray addrArray = jsonMms.getJSONArray("adress");
                        for (int k = 0; k < addrArray.length(); k++) {
                            jsonobj = new JSONObject(addrArray.getString(k));
                            addrIterator = jsonobj.keys();
                            while (addrIterator.hasNext()) {
                                String key = addrIterator.next();
                                mmsAddrs.put(key, jsonobj.getString(key));
                            }
                            String addrURI = "content://mms/" + mmsId + "/addr";
                            Uri addrUri = Uri.parse(addrURI);
                            context.getContentResolver().insert(addrUri, mmsAddrs);
                        }
                    } catch (JSONException jex) {
                        Log.e(logTag, "message address array reading  failed  " + jex);
                    }

                    // Progress uses the zero-based index: with three messages the reports are 0, 1
                    // and 2, and the final report then gives 3 of 3.
                    EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_MMS, true, (short) i, (short) totalMMSCount);

                } catch (JSONException ile) {
                    // A message without a "message" object is logged and skipped without a
                    // progress report, and the next message is tried.
                    Log.e(logTag, "JSONException  " + ile);
                    ile.printStackTrace();
                }

            }
            // A part that could not be restored turns the final status into a failure.
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_MMS, !partsLost, (short) totalMMSCount, (short) totalMMSCount);
        } catch (Exception e1) {
            Log.e(logTag, "Exeception " + e1);
            // Exceptions other than JSONException inside the loop also end up here, which stops
            // all remaining messages.
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_MMS, false, (short) 0, (short) 0);
        }
    }
}
