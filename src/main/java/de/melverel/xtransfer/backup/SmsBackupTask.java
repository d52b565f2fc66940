package de.melverel.xtransfer.backup;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import app.AppContext;
import de.melverel.xtransfer.support.BackupEntry;
import de.melverel.xtransfer.support.BackupXmlWriter;
import de.melverel.xtransfer.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class SmsBackupTask extends AsyncTask<Void,Integer,Void> {
    /**
     * Static and shared by all instances; getSMSBackUP clears it before each run.
     */
    private static final ArrayList< BackupEntry > xmlSMSBackupDataList = new ArrayList< BackupEntry >();
    private FileOutputStream fos = null;
    private AsyncTask<Void,Integer,Void> task =null;
    File file;
    /**
     * Set on the background thread and read in onPostExecute; static, so a later run overwrites
     * it.
     */
    public static String tempFilePath;
    int nTotalSMSs=0;

    @Override
    protected void onPreExecute() {
        // Kept so that the cancel calls in getSMSBackUP act on this task.
        task =this;
        if( ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_SMS) !=
                PackageManager.PERMISSION_GRANTED ) {
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_SMS, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_SMS, "", (short) 0,0);
            // A cancelled AsyncTask skips onPostExecute, so only this failure report is sent.
            task.cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        getSMSBackUP();
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        File smsFile = new File(tempFilePath);
        EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_SMS, tempFilePath, (short)nTotalSMSs, (int)smsFile.length());
    }

    public void getSMSBackUP() {
        Cursor cursor =null;
        // Clears entries left in the static list by an earlier run.
        xmlSMSBackupDataList.clear();
        try{
            try {
                Uri uri = Uri.parse("content://sms");
                // Newest first. The address fallback finds a message's conversation by its thread id.
                cursor = AppContext.getContext().getContentResolver().query(uri, null, null, null,  "date desc" );
                // A missing cursor or a failed query both give 0, which ends the export just
                // below.
                nTotalSMSs = (cursor == null)?0:cursor.getCount();
            }catch (Exception e) {
                nTotalSMSs = 0;
            }
            // Sends the starting progress, 0 of nTotalSMSs, before the file is created.
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_SMS, true, (short) 0, (short) nTotalSMSs);
            if(nTotalSMSs==0){
                cursor.close();
                EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_SMS,"", (short) nTotalSMSs,0);
                task.cancel(true);
                return;
            }
            // The file is created only after at least one message was found.
            tempFilePath = DeviceUtils.getAppFilePath("SMSbackup.xml");
            file = new File(tempFilePath);
            fos = new FileOutputStream(file);
            // Always true here, since a count of zero returned above.
            if (nTotalSMSs > 0) {
                cursor.moveToFirst();
                Uri uri_sms = Uri.parse("content://mms-sms/conversations?simple=true");

                // Queried once and reused for every message that lacks an address; a null result
                // turns the fallback off.
                Cursor conversations = AppContext.getContext().getContentResolver().query(uri_sms, null, null, null, "date desc");
                String sNumber = "", sDateTime = "", sBody = "";
                // A message whose address cannot be resolved is exported with an empty number.
                for(int i=0;i< cursor.getCount();i++) {
                    cursor.moveToPosition(i);
                    // Reset for each message so that a number from the previous message is not
                    // carried over.
                    sNumber = "";

                    sBody = cursor.getString(cursor.getColumnIndex("body"));
                    // The body is stored URL-encoded, once, so a space ends up as %20.
                    sBody = Uri.encode(sBody);
                    sDateTime = cursor.getString(cursor.getColumnIndex("date"));

                    // Progress is sent for messages 0, 10, 20 and so on.
                    if (i % 10 == 0)//Progress bar should update for every 10th record
                        EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_SMS, true, (short) i, (short) nTotalSMSs);

                    // check If Phone number is there or Null
                    if (cursor.getString(cursor.getColumnIndex("address")) != null)
                        sNumber = cursor.getString(cursor.getColumnIndex("address"));
                        // if Phone is null then get SMS phone number from Address_ID
                    else if ((conversations != null) && moveToThread(conversations, cursor.getString(cursor.getColumnIndex("thread_id")))) {
                        //get Address-ID
                        String recipientIds = conversations.getString(3);
                        // Get Phone number using address_id
                        Cursor RecipientIDCursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), null, "_id = " + recipientIds, null, null);
                        // the record is skipped when the address lookup yields no cursor
                        if (RecipientIDCursor == null)
                            continue;
                        // The query filtered canonical-addresses on the id read from the
                        // conversation row, so its first row's column 1 is taken as the number.
                        RecipientIDCursor.moveToFirst();
                        try {
                            // If this read fails, sNumber stays empty.
                            sNumber = RecipientIDCursor.getString(1);
                        } catch (Exception ex) {
                        }
                        // Closed for each message, because a new lookup cursor is opened for every
                        // message without an address.
                        RecipientIDCursor.close();
                    }
                    // create xmlList of SMS
                    BackupXmlWriter.addEntry("sms", "number",
                            sNumber,xmlSMSBackupDataList, false);
                    // The read, status, thread_id and type values are copied from the cursor as
                    // strings, unchanged.
                    BackupXmlWriter.addEntry("sms", "read",
                            cursor.getString(cursor.getColumnIndex("read")),xmlSMSBackupDataList, false);
                    BackupXmlWriter.addEntry("sms", "date",
                            sDateTime,xmlSMSBackupDataList, false);
                    BackupXmlWriter.addEntry("sms", "status",
                            cursor.getString(cursor.getColumnIndex("status")),xmlSMSBackupDataList, false);
                    BackupXmlWriter.addEntry("sms", "body",
                           sBody,xmlSMSBackupDataList, false);
                    BackupXmlWriter.addEntry("sms", "sThread_id",
                            cursor.getString(cursor.getColumnIndex("thread_id")),xmlSMSBackupDataList, false);
                    // Only the type entry passes true, and it is the last of the seven fields
                    // added per message.
                    BackupXmlWriter.addEntry("sms", "type",
                            cursor.getString(cursor.getColumnIndex("type")),xmlSMSBackupDataList, true);
                }
                // Both cursors are closed before the list is written.
                if (conversations!=null)
                    conversations.close();
                cursor.close();
            }
            writeGeneratedFile(fos);
        } catch (Exception e) {
            // Any failure reports an empty path with zeros, releases the cursor and stream, and
            // cancels the task.
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_SMS, "", (short) 0,0);
            if (cursor != null) cursor.close();
            try { if (fos != null) fos.close(); } catch (java.io.IOException ignored) { }
            e.printStackTrace();
            task.cancel(true);
        }
    }
    /**
     * Moves to the conversation row of this thread; false when there is none.
     */
    private static boolean moveToThread(Cursor conversations, String threadId) {
        // Scans from the first row on every call, comparing _id as a string with the thread id,
        // and returns at the first match with the cursor on that row. With 3 address-less messages
        // and 50 conversations, this is at most 150 row visits.
        for (boolean found = conversations.moveToFirst(); found; found = conversations.moveToNext()) {
            if (conversations.getString(conversations.getColumnIndex("_id")).equals(threadId))
                return true;
        }
        return false;
    }

    /**
     * Writes the collected list to the given stream, or to the field stream when null is passed.
     */
    protected void writeGeneratedFile(FileOutputStream fos)
    {
            // Create XML file.
            BackupXmlWriter.write(xmlSMSBackupDataList, (fos == null)?this.fos:fos);
    }
}
