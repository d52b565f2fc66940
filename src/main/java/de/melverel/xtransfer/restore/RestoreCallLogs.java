/*
 * Restores call-log entries from an XML backup file into the device call log in the background.
 * The file is parsed into a flat list of name/value items tagged "calllog". The number, type, date
 * and duration fields are collected until all four are set, and that entry is inserted only if no
 * existing call-log row has the same date string. Progress and results go to
 * EngineExport.WTG_xfer_on_import_data_status with category 2, and failures cancel the task
 * through the stored self reference.
 */
package de.melverel.xtransfer.restore;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.util.Log;

import de.melverel.xtransfer.support.XmlDataList;
import de.melverel.xtransfer.support.XmlPullParserHandler;
import de.melverel.xtransfer.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import wtg.Context;
import wtg.common.EngineExport;

public class RestoreCallLogs extends AsyncTask<Void, Integer, Void>
{
	String sFilePath;
	File file;
	/**
	 * Holds this task, set in onPreExecute, so restoreCallLogs can cancel it.
	 */
	private AsyncTask<Void, Integer, Void> restoreCallLogsTask = null;
	int nTotalCallLogs = 0;
	private InputStream is = null;

	public RestoreCallLogs(String Filepath)
	{
		this.sFilePath = Filepath;
	}

	protected void onPreExecute()
	{
		restoreCallLogsTask = this;
		file = new File(sFilePath);
		OSUtils.checkPermission(Manifest.permission.READ_CALL_LOG);
		OSUtils.checkPermission(Manifest.permission.WRITE_CALL_LOG);
	}

	@Override
	protected Void doInBackground(Void... param)
	{
		restoreCallLogs();
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{

	}

	public void restoreCallLogs()
	{
		String sNumber = null;
		String sDate = null;
		String sCallType = null;
		String sDuration = null;
		Cursor cursor = null;

		try
		{
			XmlPullParserHandler parser = new XmlPullParserHandler();
			is = new FileInputStream(file);
			ArrayList<XmlDataList> parsedData = parser.parse(is, "calllog");
			is.close();

			// Treats every four parsed items as one entry, e.g. 12 items give 3; fewer than four
			// items yield 0 and a failure report.
			nTotalCallLogs = parsedData.size() / 4;
			if (nTotalCallLogs == 0)
			{
				EngineExport.WTG_xfer_on_import_data_status(2L, false, (short) 0, (short) 0);
				restoreCallLogsTask.cancel(true);
				return;
			}

			int nCounter = 0;
			for (int i = 0; i < parsedData.size(); i++)
			{
				if (isCancelled())
				{
					break;
				}
				XmlDataList obj = parsedData.get(i);

				String name = obj.getName();
				String value = obj.getValue();

				if (name.equalsIgnoreCase("number"))
				{
					sNumber = value;
				}
				else if (name.equalsIgnoreCase("type"))
				{
					sCallType = value;
				}
				else if (name.equalsIgnoreCase("date"))
				{
					sDate = value;
				}
				else if (name.equalsIgnoreCase("duration"))
				{
					sDuration = value;
				}

				// A call log entry is complete once all four fields have been read
				if ((sNumber != null) && (sCallType != null) && (sDate != null) && (sDuration != null))
				{
					try
					{
						// The whole call log is queried again for every completed entry, so rows
						// inserted earlier in this run also count as existing.
						cursor = Context.get().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
					}
					catch (SecurityException e)
					{
						// the query gave no cursor; the previous one is already closed
						cursor = null;
						EngineExport.WTG_xfer_on_import_data_status(2L, false, (short) 0, (short) 0);
					}
					String sCallLogDate;
					boolean isExist = false;
					if (cursor != null)
					{
						// Duplicate detection compares only the DATE column, as a string, against
						// the backup's date; number, type and duration are not checked.
						while (cursor.moveToNext())
						{
							sCallLogDate = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
							if (sCallLogDate.equals(sDate))
							{
								isExist = true;
								break;
							}
						}
						if (!isExist)
							insertCallLogs(sNumber, sDate, sCallType, sDuration);

						if (cursor != null)
							cursor.close();
					}

					// Clearing the four fields starts the next entry; a field that repeats before
					// an entry completes overwrites the earlier value.
					sNumber = null;
					sCallType = null;
					sDate = null;
					sDuration = null;

				}
				nCounter++;
				// nCounter counts parsed items, not entries, so a report goes out every 40 items
				// carrying the entry count, e.g. 80 items report 20.
				if ((nCounter % 40) == 0)
				{
					EngineExport.WTG_xfer_on_import_data_status(2L, true, (short) (nCounter / 4), (short) 0);
				}
			}

			EngineExport.WTG_xfer_on_import_data_status(2L, true, (short) (nCounter / 4), (short) nTotalCallLogs);
		}

		catch (Exception e)
		{
			EngineExport.WTG_xfer_on_import_data_status(2L, false, (short) 0, (short) 0);
			restoreCallLogsTask.cancel(true);
			if (cursor != null)
				cursor.close();
			Log.d("RestoreCallogs", "Exception - " + e);
		}
	}

	private void insertCallLogs(String sNumber, String sDate, String sCallType, String sDuration)
	{
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, sNumber);
		values.put(CallLog.Calls.DATE, sDate);
		values.put(CallLog.Calls.TYPE, sCallType);
		values.put(CallLog.Calls.DURATION, sDuration);

		Context.get().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

	}

}
