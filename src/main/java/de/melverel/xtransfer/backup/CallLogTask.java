/*
 * Writes the device call log to an XML file in the app's file area and reports progress and the
 * result to the transfer engine. onPreExecute checks the call log permission and cancels at once
 * without it. doInBackground then runs exportCallLogs, which counts the rows, adds number, type,
 * date and duration of each call to a static entry list and writes the list out. onPostExecute
 * runs only for a task that was not cancelled and reports the file path, the row count and the
 * file size. Every failure path reports an empty result and cancels the task.
 */
package de.melverel.xtransfer.backup;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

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

public class CallLogTask extends AsyncTask<Void, Integer, Void>
{

    File logFile;
    private FileOutputStream outputStream = null;
    /**
     * Holds this instance so exportCallLogs can cancel it; it is set in onPreExecute, which runs
     * before doInBackground.
     */
    private android.os.AsyncTask<Void, Integer, Void> task = null;
    /**
     * This is the row count, sent to the engine as a short, so more than 32767 calls would wrap.
     */
    int count = 0;

    @Override
    protected Void doInBackground(Void... voids)
    {
        exportCallLogs();

        return null;
    }


    @Override
    protected void onPreExecute() {
        task = this;
        if (ContextCompat.checkSelfPermission(AppContext.getContext(), android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            // A false status marks the export as unavailable and is followed by an empty result.
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_CALLLOGS, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CALLLOGS, "", (short) 0, 0);
            task.cancel(true);
            return;
        }
    }


    @Override
    protected void onPostExecute(Void result) {
        File file = new File(callLogPath);
        EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CALLLOGS, callLogPath, (short) count, (int) file.length());
    }

    /**
     * Set by exportCallLogs and read by onPostExecute; because it is static, it is shared by all
     * instances.
     */
    public static String callLogPath;
    /**
     * Static list, cleared at the start of each export.
     */
    private static final ArrayList<BackupEntry> callLogEntries = new ArrayList<BackupEntry>();

    public void exportCallLogs() {
        Cursor calls = null;
        callLogEntries.clear();
        try {
            try {
                // A SecurityException counts as zero rows, and so does a null cursor.
                calls = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
                count = (calls == null ? 0 : calls.getCount());
            } catch(SecurityException e) {
                count = 0;
            }
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_CALLLOGS, true, (short) 0, (short) count);
            // An empty call log sends an empty result and cancels the task, so no file is created.
            if (count == 0) {
                if (calls != null) {
                    calls.close();
                }
                EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CALLLOGS, "", (short) count, 0);
                task.cancel(true);
                return;
            }

            callLogPath = DeviceUtils.getAppFilePath("CallLogs.xml");
            logFile = new File(callLogPath);
            outputStream = new FileOutputStream(logFile);
            int CallNumber = calls.getColumnIndex(CallLog.Calls.NUMBER);
            int CallType = calls.getColumnIndex(CallLog.Calls.TYPE);
            int CallDate = calls.getColumnIndex(CallLog.Calls.DATE);
            int CallDuration = calls.getColumnIndex(CallLog.Calls.DURATION);
            Long timestampLong;

            for (int i = 0; i < calls.getCount(); i++) {
                calls.moveToPosition(i);
                // Progress is sent on every tenth row: with 25 calls the statuses are 0, 10 and 20
                // of 25.
                if (i % 10 == 0) {
                    EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_CALLLOGS, true, (short) i, (short) count);
                }
                String dateString = calls.getString(CallDate);
                // an entry without a numeric date aborts the export
                timestampLong = Long.valueOf(dateString);

                //save Call Number
                BackupXmlWriter.addEntry("calllog", CallLog.Calls.NUMBER, calls.getString(CallNumber), callLogEntries, false);
                // save type incoming/outgoing
                BackupXmlWriter.addEntry("calllog", CallLog.Calls.TYPE, calls.getString(CallType), callLogEntries, false);
                //save date
                BackupXmlWriter.addEntry("calllog", CallLog.Calls.DATE, calls.getString(CallDate), callLogEntries, false);
                // save duration
                BackupXmlWriter.addEntry("calllog", CallLog.Calls.DURATION, calls.getString(CallDuration), callLogEntries, true);

            }
            // The cursor is closed before the write, because all the data is already in
            // callLogEntries.
            calls.close();
            // write each call log entry into the output file.
            writeEntries(outputStream);
        }
        catch(Exception e)
        {
            // Any exception, including a non-numeric date, sends an empty result, releases the
            // cursor and the stream, and cancels the task so onPostExecute is skipped.
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CALLLOGS, "", (short) 0, 0);
            if (calls != null) {
                calls.close();
            }
            try { if (outputStream != null) outputStream.close(); } catch (java.io.IOException ignored) { }
            task.cancel(true);
        }
    }

    /**
     * A null argument falls back to the stream opened in exportCallLogs.
     */
    protected void writeEntries(FileOutputStream outputStream) {
        BackupXmlWriter.write(callLogEntries, outputStream == null ? this.outputStream : outputStream);
    }
}
