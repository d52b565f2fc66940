/*
 * Exports the device call log to a backup file in the background and reports progress and the
 * result through EngineExport, with the type code 2 in every call. onPreExecute checks
 * READ_CALL_LOG, and when it is missing it reports failure and cancels. doInBackground runs
 * getCallLogsBackup, which queries the call log and adds the number, type, date and duration of
 * each row to a static entry list through WriteUtil. It then hands that list and the open stream
 * to writeGeneratedFile. onPostExecute reports the file path, the row count and the file length.
 */
package de.melverel.xtransfer.backup;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import de.melverel.xtransfer.support.WriteUtil;
import de.melverel.xtransfer.support.XmlDataList;
import de.melverel.xtransfer.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import wtg.Context;
import wtg.common.EngineExport;

public class CallLogsBackup  extends AsyncTask<Void,Integer,Void> {
    private FileOutputStream fos = null;
    /**
     * Static, so all instances share one list; getCallLogsBackup clears it first so entries from
     * an earlier run are not written again.
     */
    private static final ArrayList< XmlDataList > xmlCallLogBackupDataList = new ArrayList< XmlDataList >();
    private FileInputStream fis;
    private AsyncTask<Void,Integer,Void> callLogsBackupTask =null;
    File file;
    /**
     * Set by getCallLogsBackup on the background thread and read in onPostExecute; being static, a
     * later run overwrites it.
     */
    public static String tempFilePath;
    private static ArrayList<String> vCard;
    /**
     * Row count of the query, or 0 when the query gives no cursor or throws SecurityException; it
     * is sent as a short progress total.
     */
    int nTotalCallLogs = 0;

    @Override
    protected void onPreExecute() {
        // Kept so that the cancel calls here and in getCallLogsBackup act on this task.
        callLogsBackupTask = this;
        if( ContextCompat.checkSelfPermission(Context.get(), android.Manifest.permission.READ_CALL_LOG) !=
                PackageManager.PERMISSION_GRANTED ) {
            EngineExport.WTG_xfer_on_export_data_status(2, false,(short)0, (short)0 );
            EngineExport.WTG_xfer_on_export_data(2 , "", (short) 0,(int)0);
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no file result
            // is reported after this failure report.
            callLogsBackupTask.cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        getCallLogsBackup();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The length is read from disk after writing; File.length gives 0 for a missing file.
        File CallLogFileSize = new File(tempFilePath);
        EngineExport.WTG_xfer_on_export_data(2 , tempFilePath.toString(), (short)nTotalCallLogs, (int)CallLogFileSize.length());
    }

    public void getCallLogsBackup() {
        Cursor ccur = null;
        // The list is static and keeps the previous run's entries until cleared here.
        xmlCallLogBackupDataList.clear();
        try
        {
            try {
                ccur = Context.get().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                        null, null, null);
                nTotalCallLogs = (ccur == null) ? 0 : ccur.getCount();
            } catch(SecurityException se) {
                nTotalCallLogs = 0;
            }

            // Sends the starting progress, 0 of nTotalCallLogs, before any file is created.
            EngineExport.WTG_xfer_on_export_data_status(2, true, (short)0, (short)nTotalCallLogs);
            // With no rows, no file is created and tempFilePath stays unset, so the task reports
            // an empty result and cancels before onPostExecute could read the path.
            if (nTotalCallLogs == 0) {
                if (ccur != null)
                    ccur.close();
                EngineExport.WTG_xfer_on_export_data(2,"", (short) nTotalCallLogs, (int)0);
                callLogsBackupTask.cancel(true);
                return;
            }
            tempFilePath = OSUtils.createBackupFile("CallLogs.xml");
            file = new File(tempFilePath);
            fos = new FileOutputStream(file);

            // Column indexes are looked up once and reused for every row.
            int numberIndex = ccur.getColumnIndex(CallLog.Calls.NUMBER);
            int typeIndex = ccur.getColumnIndex(CallLog.Calls.TYPE);
            int dateIndex = ccur.getColumnIndex(CallLog.Calls.DATE);
            int durationIndex = ccur.getColumnIndex(CallLog.Calls.DURATION);

            for( int i=0; i < ccur.getCount(); i++ )
            {
                long date;
                ccur.moveToPosition(i);
                // Progress is sent for rows 0, 10, 20 and so on; 25 rows give updates at 0, 10 and
                // 20.
                if( ( i % 10 ) == 0 )
                {
                    //Progress update on 10th record
                    EngineExport.WTG_xfer_on_export_data_status(2, true, (short)i, (short)nTotalCallLogs);
                }

                // A date that is not a number makes Long.valueOf throw, which ends the whole
                // export through the catch below.
                date = Long.valueOf(ccur.getString(dateIndex));

                // create xmlList of calllogs
                WriteUtil.addXmlElementtoList("calllog", CallLog.Calls.NUMBER,
                        ccur.getString(numberIndex),xmlCallLogBackupDataList, false);
                WriteUtil.addXmlElementtoList("calllog", CallLog.Calls.TYPE,
                        ccur.getString(typeIndex),xmlCallLogBackupDataList, false);
                WriteUtil.addXmlElementtoList("calllog", CallLog.Calls.DATE,
                        ccur.getString(dateIndex),xmlCallLogBackupDataList, false);
                // Only the duration entry passes true, and it is the last of the four fields added
                // per row.
                WriteUtil.addXmlElementtoList("calllog", CallLog.Calls.DURATION,
                        ccur.getString(durationIndex), xmlCallLogBackupDataList, true);
            }
            ccur.close();
            // The cursor is closed before the collected list is written out.
            writeGeneratedFile(fos);
        }
        catch( Exception e )
        {
            // Any failure reports an empty path with zero count and size, then releases the cursor
            // and stream and cancels the task.
            EngineExport.WTG_xfer_on_export_data(2,"", (short) 0,(int)0);
            if( ccur != null )
                ccur.close();
            try { if (fos != null) fos.close(); } catch (java.io.IOException ignored) { }
            callLogsBackupTask.cancel(true);
        }
    }

    /**
     * Writes the collected list to the given stream, or to the field stream when null is passed.
     */
    protected void writeGeneratedFile(FileOutputStream fos)
    {
        // Create XML file.
        WriteUtil.writXmlFile(xmlCallLogBackupDataList, (fos == null)?this.fos:fos);
    }

}
