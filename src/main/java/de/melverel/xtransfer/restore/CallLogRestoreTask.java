/*
 * Restores call-log entries from an XML backup on a background AsyncTask. onPreExecute stores the
 * task and the file and requests the call-log permissions. restoreCallLogs then reads the
 * "calllog" entries as a flat list of name/value pairs and groups each number, type, date and
 * duration into one call. It inserts that call through insertCallLog unless a row with the same
 * date already exists. Status goes to EngineExport.WTG_xfer_on_import_data_status.
 */
package de.melverel.xtransfer.restore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.util.Log;

import app.AppContext;
import de.melverel.xtransfer.support.BackupEntry;
import de.melverel.xtransfer.support.BackupXmlReader;
import de.melverel.xtransfer.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class CallLogRestoreTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Set in onPreExecute; restoreCallLogs needs it to cancel the task, so onPreExecute must run
     * first.
     */
    private AsyncTask<Void, Integer, Void> runningTask = null;
    /**
     * Total calls in the backup, used as the total in every status report.
     */
    int totalLogCount = 0;
    File callLogFile;
    String filePath;
    private InputStream input = null;

    public CallLogRestoreTask(String fl) {
        filePath = fl;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        restoreCallLogs();
        return null;
    }

    @Override
    protected void onPreExecute() {
        runningTask = this;
        callLogFile = new File(filePath);
        DeviceUtils.requestPermission(Manifest.permission.READ_CALL_LOG);
        DeviceUtils.requestPermission(Manifest.permission.WRITE_CALL_LOG);
    }

    @Override
    protected void onPostExecute(Void unused) {

    }

    public void restoreCallLogs() {
        Cursor calllogCursor = null;
        try {
            String phNumberString = null;
            String dateString     = null;
            String incomingTypeString   = null;
            String durationString = null;

            BackupXmlReader reader=new BackupXmlReader();
            input             = new FileInputStream(callLogFile);
            ArrayList<BackupEntry> callLogList=reader.read(input,"calllog");
            input.close();
            // Four entries make one call: 12 entries give 3 calls, and 10 give 2, with the spare
            // pair dropped.
            totalLogCount = callLogList.size()/4;
            //Call logs count 0 check
            if (totalLogCount == 0) {
                EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CALLLOGS,false,(short)0, (short)0);
                // Cancelling makes AsyncTask skip onPostExecute.
                runningTask.cancel(true);
                return;
            }
            int i;
            for(i=0; i<callLogList.size();i++){
                // Cancelling only leaves the loop; the status after it then reports the calls done so far.
                if (isCancelled()) break;
                String key   = callLogList.get(i).getName();
                String value = callLogList.get(i).getValue();
                // Keys match regardless of case, and other keys are ignored. A repeated key
                // overwrites the earlier value if the call is not yet complete.
                if(key.equalsIgnoreCase("number")){
                    phNumberString=value;
                }else if(key.equalsIgnoreCase("type")){
                    incomingTypeString=value;
                }else if(key.equalsIgnoreCase("date")){
                    dateString=value;
                }else if(key.equalsIgnoreCase("duration")){
                    durationString=value;
                }
                if(phNumberString != null &&
                        incomingTypeString != null &&
                        dateString != null &&
                        durationString != null){
                    try {
                        calllogCursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
                    }catch (SecurityException se){
                        // the query gave no cursor; the previous one is already closed
                        calllogCursor = null;
                        // The failure is reported, yet the loop goes on, and the next complete
                        // call queries again.
                        EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CALLLOGS,false,(short)0, (short)0);
                    }
                    if (null != calllogCursor) {
                        boolean isEntryAvailable=false;
                        while (calllogCursor.moveToNext()) {
                            String dateColumnString      = calllogCursor.getString(calllogCursor.getColumnIndex(CallLog.Calls.DATE));
                            // Duplicates are matched on the date string alone, so a backup call
                            // with the same date as any existing row is not inserted.
                            if (dateColumnString.equals(dateString)) {
                                isEntryAvailable = true;
                                break;
                            }
                        }
                        if (!isEntryAvailable) {
                            insertCallLog(phNumberString,dateString,incomingTypeString,durationString);
                        }
                        if (calllogCursor != null) {
                            calllogCursor.close();
                        }
                    }
                    phNumberString = null;
                    dateString     = null;
                    incomingTypeString   = null;
                    durationString = null;
                }
                // Every 40 entries, or ten calls, progress is sent: at i = 39 it reports 40 / 4 =
                // 10.
                if(((i+1)%40) == 0) {
                    EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CALLLOGS,true,(short)((i+1)/4),
                            (short) totalLogCount);
                }
            }
            // After a full pass i is the list size, so 12 entries report 3 of 3, while a cancel at
            // i = 20 reports 5. The short casts wrap counts above 32767.
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CALLLOGS,true,(short)(i/4),
                    (short) totalLogCount);
        } catch (Exception e) {
            // Any exception, including a failed file read or insert, reports failure with zero
            // counts and ends the restore.
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CALLLOGS,false,(short)0, (short)0);
            runningTask.cancel(true);
            if (calllogCursor != null) {
                calllogCursor.close();
            }
            Log.d("RestoreCallogs", "Exception - " + e);
        }
    }

    /**
     * Stores the four backup strings unchanged in one new row; the returned URI is not checked.
     */
    @SuppressLint("MissingPermission")
    private void insertCallLog(String phoneNumber,String starttime,String callType,String dur)
    {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, phoneNumber);
        values.put(CallLog.Calls.DATE,starttime );
        values.put(CallLog.Calls.TYPE, callType);
        values.put(CallLog.Calls.DURATION,dur );
        AppContext.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
