/*
 * Exports MMS messages to a JSON file and reports the outcome to the transfer engine. exportMms
 * walks the combined SMS and MMS conversation list and, at the first MMS row of a thread, queries
 * every MMS of that thread. Each message becomes a JSON object holding its columns, a main
 * address, its parts with their bytes in Base64, and its full address list. A key built from each
 * message's m_id and date is added to SharedStorage.sharedFilePaths along the way. All messages go
 * into one "mms" array that writeFile stores in a single write, and onPostExecute reports the
 * file, the message count and the size, or an empty result.
 */
package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.AppContext;
import de.melverel.xtransfer.SharedStorage;
import de.melverel.xtransfer.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class MmsTask extends AsyncTask<Void, Integer, Void>
{

    /**
     * The target file stays null until a thread with MMS is found and is reset to null when the
     * export fails.
     */
    File mmsFile;
    private android.os.AsyncTask<Void, Integer, Void> task = null;
    /**
     * Counts exported messages across all threads; it is sent as a short, so more than 32767
     * messages would wrap.
     */
    int messageCount = 0;
    private byte[] loadPartData(String partId)
    {
        Uri partURI = Uri.parse("content://mms/part/" + partId);
        InputStream is = null;
        // Output stream to write the data read from the input stream.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try
        {
            // Open input stream from which you can read the data.
            is = AppContext.getContext().getContentResolver().openInputStream(partURI);

            // Temporary buffer to read chunks.
            byte[] buffer = new byte[1024];
            int len = 0;

            // read till end of input stream
            while ((len = is.read(buffer)) != -1)
            {// Write the buffered data to output stream
                os.write(buffer, 0, len);
            }
        }
        catch (IOException e)
        {
            Log.e("getMMSImage", "IOException " +e);
        }
        finally
        {
            // Only the input stream needs closing, because the byte array stream holds no system
            // resource.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {

                }
            }
        }
        return os.toByteArray();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.e("WTGMMS", " MMSBackup - doInBackground ");

        exportMms();

        return null;
    }


    @Override
    protected void onPreExecute() {
        // Keeps this instance for cancelling; onPreExecute runs before doInBackground.
        task = this;
        Log.e("WTGMMS", " MMSBackup - onPreExecute ");
        // Without SMS permission a false status and an empty result are sent and the task is
        // cancelled, so onPostExecute does not run.
        if (ContextCompat.checkSelfPermission(AppContext.getContext(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_MMS, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_MMS, "", (short) 0, 0);
            task.cancel(true);
            return;
        }
        // The starting status has zero progress and a zero total.
        EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_MMS, true, (short) 0, (short) 0);
    }

    @Override
    protected void onPostExecute(Void result) {
        // mmsFile stays null when no MMS conversation was found, and is reset when the export
        // failed; in both cases an empty result with the counter is reported.
        if (mmsFile != null) {
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_MMS, mmsFile.toString(), (short) messageCount, (int) mmsFile.length());
        }else {
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_MMS, "", (short) messageCount, 0);
        }
    }

    /**
     * Runs on the background thread; every exception ends in the catch at the end, which resets
     * the result.
     */
    private void exportMms() {
        Log.e("WTGMMS", " MMSBackup - getMMSBackup ");
        Cursor MMSAndSMSCursor = null;
        try {
            ContentResolver contentResolver = AppContext.getContext().getContentResolver();

            // Only the content type and thread columns are needed to find threads that contain
            // MMS.
            final String[] projection = new String[]{"ct_t", "thread_id"};
            MMSAndSMSCursor = contentResolver.query(Uri.parse("content://mms-sms/complete-conversations/"), projection, null, null, null);


            JSONArray mmsBackUpArray = new JSONArray();
            // The list has a row per message, so a thread is exported only at its first MMS row.
            java.util.Set<Integer> exportedThreads = new java.util.HashSet<Integer>();
            Log.e("WTGMMS", " MMSBackup - MMSAndSMSCursor  count " + MMSAndSMSCursor.getCount());

            while (MMSAndSMSCursor.moveToNext())
            {
                String contentType = MMSAndSMSCursor.getString(
                        MMSAndSMSCursor.getColumnIndex("ct_t"));

                // Rows with no content type are skipped.
                if (contentType == null)
                    continue;

                // Only this multipart content type counts as an MMS row.
                if ("application/vnd.wap.multipart.related".equals(contentType)) {
                    // it's MMS
                    final int threadId = MMSAndSMSCursor.getInt(
                            MMSAndSMSCursor.getColumnIndex("thread_id"));
                    // add returns false for a thread already seen, so rows in threads 3, 3 and 5
                    // export thread 3 once and thread 5 once.
                    if (!exportedThreads.add(threadId))
                        continue;
                    String selection = "thread_id" + " = " + threadId;
                    Uri uri = Uri.parse("content://mms");

                    Cursor cursor = contentResolver.query(uri, null, selection, null, null);

                    // The total sent here is the current thread's message count, with progress
                    // reset to 0.
                    EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_MMS, true, (short) 0, (short) cursor.getCount());
                    if (cursor.getCount() == 0) {
                        return;
                    }

                    // Every MMS thread sets the same path, so all threads go into one file.
                    mmsPath = DeviceUtils.getAppFilePath("MMSBackup.json");
                    mmsFile = new File(mmsPath);
                    JSONObject mmsBackupJSONObject = null;
                    // Each message gets two fresh objects: jsonObject for its columns and
                    // mmsBackupJSONObject as the wrapper that holds message, parts and adress.
                    while (cursor.moveToNext()) {
                        JSONObject jsonObject = new JSONObject();
                        mmsBackupJSONObject = new JSONObject();

                        // messageCount is the number onPostExecute reports.
                        messageCount++;
                        // address holds the single address that getMmsAddress picks for this
                        // message's _id.
                        jsonObject.put
                                (
                                        "address",
                                        getMmsAddress(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))))
                                );
                        String dateLong = "";

                        // Every column is copied as a string; a failure on one column is logged
                        // and the remaining columns are still copied.
                        for (int i = 0; i < cursor.getColumnCount(); i++) {

                            String columnName = cursor.getColumnName(i);
                            try
                            {
                                if (columnName.equals("m_id"))
                                {
                                    // The key ends with the date only if the date column came
                                    // before m_id in this row; otherwise it ends with a bare dash.
                                    String mmsId = cursor.getString(i) +"-"+ dateLong;
                                    Log.e("WTGMMS", "MMSBACKUP - " + mmsId);
                                    SharedStorage.sharedFilePaths.add(mmsId);
                                }

                                if (columnName.equals("date"))
                                    dateLong = cursor.getString(i);

                                jsonObject.put(columnName, cursor.getString(i));
                            }
                            catch (Exception e)
                            {
                                Log.e("EXCEPTION 1", "" +e);
                            }
                        }
                        mmsBackupJSONObject.put("message", jsonObject);
                        JSONArray data = null;

                        // A part belongs to this message when its mid equals the message's _id.
                        String where = "mid=" + cursor.getString(
                                cursor.getColumnIndex("_id"));
                        final Cursor part = AppContext.getContext().getContentResolver().query(
                                Uri.parse("content://mms/part"), null,
                                where, null, null);

                        data = new JSONArray();
                        while (part.moveToNext()) {
                            JSONObject jsonObject2 = new JSONObject();
                            String mID = "";
                            // Each part's columns are copied the same way, and its _id is kept so
                            // its bytes can be loaded.
                            for (int i = 0; i < part.getColumnCount(); i++) {
                                String columnName = null;
                                try {

                                    columnName = part.getColumnName(i);
                                    if (columnName != null && columnName.equals("_id"))
                                    {
                                        mID = part.getString(i);
                                    }
                                    // the file path of the part is not exported
                                    if (columnName == null || !columnName.equals("_data"))
                                    {
                                        jsonObject2.put(columnName, part.getString(i));
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("EXCEPTION 2", "" + e);
                                }
                            }

                            if (mID != "")
                            {
                                // The part's raw bytes are stored under data as Base64 text.
                                final byte[] mmsBytes = loadPartData(mID);
                                final String bytes = encodeBase64(mmsBytes );
                                if(bytes != null)
                                    jsonObject2.put("data", bytes);
                            }

                            try
                            {
                                data.put(jsonObject2);
                            }
                            catch (Exception e)
                            {
                                Log.e("EXCEPTION 3", "" +e);
                                if (part != null) {
                                    part.close();
                                }
                            }
                        }

                        // The parts cursor is closed once per message, after all its parts are
                        // read.
                        if (part != null) {
                            part.close();
                        }

                        mmsBackupJSONObject.put("parts", data);
                        // adress holds every address row of the message, in contrast to the single
                        // address stored earlier.
                        mmsBackupJSONObject.put("adress", getMmsAddresses(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")))));
                        mmsBackUpArray.put(mmsBackupJSONObject);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            MMSAndSMSCursor.close();
            // After all threads are read, the array is wrapped as {"mms": [...]} and written in
            // one step.
            final JSONObject jsonObject = new JSONObject();

            jsonObject.put("mms", mmsBackUpArray);

            // write the collected MMS into the JSON backup file.
            writeFile(jsonObject.toString());
        } catch (Exception e) {
            Log.e("EXCEPTION 4", "Exception  " + e);
            // The file may be missing or partly written, so an empty result is reported.
            mmsFile = null;
            messageCount = 0;
            if (MMSAndSMSCursor != null) {
                MMSAndSMSCursor.close();
            }

        }
    }

    /**
     * Builds one JSON object per address row of the message, holding all of its columns as
     * strings. On an exception the cursor is closed and the addresses read so far are returned.
     */
    private JSONArray getMmsAddresses(int mmsId)
    {
        String addrSelection = "msg_id=" + mmsId;
        Uri uriAddress =
                Uri.parse(MessageFormat.format("content://mms/{0}/addr", mmsId));
        final Cursor cADDR = AppContext.getContext().getContentResolver().query(uriAddress, null,
                addrSelection, null, null);
        JSONArray addresses = new JSONArray();
        try {
            while (cADDR.moveToNext())
            {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < cADDR.getColumnCount(); i++)
                {
                    jsonObject.put(cADDR.getColumnName(i), cADDR.getString(i));
                }
                addresses.put(jsonObject);
            }
        }
        catch (Exception e)
        {
            if (cADDR != null) {
                cADDR.close();
            }
        }
        if (cADDR != null) {
            cADDR.close();
        }
        return addresses;
    }

    public static String mmsPath;

    /**
     * A null array gives an empty string; DEFAULT mode breaks the output into lines of 76
     * characters.
     */
    public String encodeBase64(byte[] recData) {
        return recData != null ? Base64.encodeToString(recData, Base64.DEFAULT) : "";
    }

    /**
     * Overwrites the whole file. A write failure is logged and thrown on.
     */
    public void writeFile(String fileData) throws IOException {
        // mmsFile must be set before this call; getBytes uses the platform default charset, which
        // is UTF-8 on Android.
        try (FileOutputStream stream = new FileOutputStream(mmsFile)) {
            stream.write(fileData.getBytes());
        } catch (IOException e1) {
            Log.e("writeFile", "File handling exception" + e1.toString());
            throw e1;
        }
    }

    /**
     * Picks one address for the message: the last one that is a number once dashes are removed, or
     * else the first non-null one. Rows abc then 555-1234 give 555-1234; rows 111 then 222 give
     * 222; a single row abc gives abc. Returns null if there is no address row.
     */
    private String getMmsAddress(int mmsId) {
        String addrSelection = "msg_id=" + mmsId;
        Uri uriAddress =
                Uri.parse(MessageFormat.format("content://mms/{0}/addr", mmsId));
        final Cursor cADDR = AppContext.getContext().getContentResolver().query(uriAddress, null,
                addrSelection, null, null);
        String name = null;
        if (cADDR.moveToFirst()) {
            do {
                final String number = cADDR.getString(cADDR.getColumnIndex(Telephony.Mms.Addr.ADDRESS));
                if (number != null) {
                    try {
                        // The parse only tests whether the address is numeric, and the parsed
                        // value is not kept.
                        Long.parseLong(number.replace("-", ""));
                        name = number;
                    } catch (NumberFormatException nfe) {
                        if (name == null) {
                            name = number;
                        }
                    }
                }
            } while (cADDR.moveToNext());
        }

        if (cADDR != null) {
            cADDR.close();
        }
        return name;
    }

}
