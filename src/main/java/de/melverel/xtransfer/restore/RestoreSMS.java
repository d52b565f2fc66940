/*
 * Restores SMS messages from an XML backup into the device message store in the background.
 * onPreExecute may hand the default messaging role to this app on an isKikat device and cancel the
 * task. Otherwise restoreSMS parses items tagged "sms", collects six fields per message, and
 * passes each message whose date is not already present to SMSReceiver.insertSmsData.
 * onPostExecute, and the empty and cancelled paths, call revertToPreviousDefaultSMSApp to hand the
 * role back to the package saved in the "defaultsms" preference. Progress goes to
 * EngineExport.WTG_xfer_on_import_data_status with category 3.
 */
package de.melverel.xtransfer.restore;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import androidx.core.content.ContextCompat;

import de.melverel.xtransfer.support.SMSReceiver;
import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;
import de.melverel.xtransfer.support.ThreadHelper;
import de.melverel.xtransfer.support.XmlDataList;
import de.melverel.xtransfer.support.XmlPullParserHandler;
import de.melverel.xtransfer.utils.Logger;
import de.melverel.xtransfer.utils.OSUtils;
import de.melverel.xtransfer.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import wtg.Context;
import wtg.common.EngineExport;

public class RestoreSMS extends AsyncTask<Void, Integer, Void>
{
	private FileOutputStream fos = null;
	private FileInputStream fis;
	private static ArrayList<String> vCard;
	private AsyncTask<Void, Integer, Void> restoreSMSTask = null;
	int nTotalSMS = 0;
	private InputStream is = null;
	File file;
	String sFilePath;
	public static String tempFilePath;
	boolean bDefaultMessagingApp;
	String sDefaultSmsApp = "";
	private String sNumber;
	private String sSMSTimeStamp;
	private String sRead;
	private String sSMSBody;
	private String sStatus;
	private String sSmsType = null;

	/**
	 * Passed to every SMSReceiver.insertSmsData call in this task.
	 */
	private ThreadHelper threadHelper = new ThreadHelper();

	public RestoreSMS(String Filepath, boolean bDefaultApp)
	{
		this.sFilePath = Filepath;
		this.bDefaultMessagingApp = bDefaultApp;

	}

	@Override
	protected void onPreExecute()
	{

		restoreSMSTask = this;

		file = new File(sFilePath);

		sDefaultSmsApp = PreferenceUtils.getPrefs(Context.get().getApplicationContext(), "defaultsms");

		int nPermission = ContextCompat.checkSelfPermission(Context.get(), android.Manifest.permission.READ_SMS);
		// A result other than 0 (PERMISSION_GRANTED) only reports a failure and logs; the task
		// continues.
		if (nPermission != 0)
		{
			EngineExport.WTG_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
			Logger.error("SMS -  onPreExecute", "SMS permission not granted");
		}

		// bDefaultMessagingApp lets a caller skip the switch. Otherwise, unless the stored default
		// is already this app, the role request goes out with this app's package and request code
		// 999, and the task cancels.
		if ((OSUtils.isKikat()) && (!sDefaultSmsApp.equals(Context.get().getPackageName())) && (!bDefaultMessagingApp))
		{
			Intent setDefaultMessagingApp = new Intent(Context.get(), SetDefaultMessageAppActivity.class);
			setDefaultMessagingApp.putExtra("defaultSmsApplication", Context.get().getPackageName());

			((Activity) Context.get()).startActivityForResult(setDefaultMessagingApp, 999);
			restoreSMSTask.cancel(true);
		}

	}

	@Override
	protected Void doInBackground(Void... param)
	{
		Logger.error("SMS -  doInBackground", "sms restore - starts");

		restoreSMS();

		Logger.error("SMS -  doInBackground", "sms restore - ends");


		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		revertToPreviousDefaultSMSApp();

	}

	/**
	 * Acts only when the system's current default SMS package is this app, asking
	 * SetDefaultMessageAppActivity to restore the package stored under "defaultsms" with request
	 * code 998.
	 */
	public void revertToPreviousDefaultSMSApp()
	{

		String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(Context.get());
		String defaultSmsPackageNew = PreferenceUtils.getPrefs(Context.get().getApplicationContext(), "defaultsms");
		if ((OSUtils.isKikat()) && (defaultSmsPackage.equals(Context.get().getPackageName())))
		{
			Intent setDefaultMessagingApp = new Intent(Context.get(), SetDefaultMessageAppActivity.class);
			setDefaultMessagingApp.putExtra("defaultSmsApplication", defaultSmsPackageNew);

			Logger.error("SMS -  onPostExecute", "Revert messaging app");

			((Activity) Context.get()).startActivityForResult(setDefaultMessagingApp, 998);

		}
	}

	public void restoreSMS()
	{
		Cursor cursor = null;

		try
		{
			file = new File(sFilePath);
			XmlPullParserHandler parser = new XmlPullParserHandler();
			is = new FileInputStream(file);
			Logger.error("SMS -  restoreSMS", "File path - " + file);
			ArrayList<XmlDataList> parsedData = parser.parse(is, "sms");

			// Treats every seven parsed items as one message, e.g. 70 items give 10.
			nTotalSMS = parsedData.size() / 7;
			Logger.error("SMS -  restoreSMS", "nTotalSMS - " + nTotalSMS);

			try
			{
				// A single query, newest first, is reused for all duplicate checks in this run.
				cursor = Context.get().getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date desc");
			}
			catch (SecurityException e)
			{
				// Zeroing the total sends a denied query down the empty path below.
				nTotalSMS = 0;
				Logger.error("SMS -  restoreSMS", "SecurityException  - " + e);

			}

			if (nTotalSMS == 0)
			{
				if (cursor != null)
					cursor.close();
				EngineExport.WTG_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
				// onPostExecute does not run for a cancelled task, so the default SMS app is
				// reverted here.
				revertToPreviousDefaultSMSApp();
				restoreSMSTask.cancel(true);
				Logger.error("SMS -  restoreSMS", "sms count - 0");
				is.close();

				return;
			}

			if (parsedData.size() != 0)
			{

				int nCounter = 0;
				for (int i = 0; i < parsedData.size(); i++)
				{
					if (isCancelled())
					{
						revertToPreviousDefaultSMSApp();
						break;
					}
					XmlDataList obj = parsedData.get(i);

					String name = obj.getName();
					String value = obj.getValue();

					if (name.equalsIgnoreCase("number"))
					{
						sNumber = value;
						Logger.error("SMS -  restoreSMS", "sNumber- " + sNumber);

					}
					else if (name.equalsIgnoreCase("read"))
					{
						sRead = value;
					}
					else if (name.equalsIgnoreCase("date"))
					{
						sSMSTimeStamp = value;
						Logger.error("SMS -  restoreSMS", "time - " + sSMSTimeStamp);

					}
					else if (name.equalsIgnoreCase("body"))
					{
						try
						{
							// The body is stored URL-encoded, so '+' and %XX sequences are turned
							// back into characters.
							sSMSBody = URLDecoder.decode(value, "UTF-8");

						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}

					}
					else if (name.equalsIgnoreCase("status"))
					{
						sStatus = value;
					}
					else if (name.equalsIgnoreCase("type"))
					{
						sSmsType = value;
					}

					// An SMS entry is complete once all six fields have been read
					if ((sNumber != null) && (sRead != null) && (sSMSTimeStamp != null) && (sSMSBody != null) && (sStatus != null) && (sSmsType != null))
					{
						String sSmsDate;
						boolean isExist = false;
						// Each completed message scans every row of the cursor, matching only the
						// DATE column as a string against the backup's date.
						if (cursor != null && cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							for (int j = 0; j < cursor.getCount(); j++)
							{
								cursor.moveToPosition(j);
								sSmsDate = cursor.getString(cursor.getColumnIndex(Telephony.Sms.DATE));
								if (sSmsDate.equals(sSMSTimeStamp))
								{
									isExist = true;
									break;
								}
							}
						}
						Logger.error("SMS -  restoreSMS", "SMS already exist - " + isExist);

						if (!isExist)
						{
							SMSReceiver.insertSmsData(Context.get(), threadHelper, sNumber, sRead, sSMSTimeStamp, sSMSBody, sStatus, sSmsType);
							
						}

						// Clearing all six fields starts the next message; values that arrive
						// twice before completion overwrite earlier ones.
						sNumber = null;
						sSMSTimeStamp = null;
						sSMSBody = null;
						sRead = null;
						sStatus = null;
						sSmsType = null;
					}

					nCounter++;
					// Reports go out every 70 parsed items with the item count divided by seven,
					// e.g. 140 items report 20.
					if ((nCounter % 70) == 0)
					{
						EngineExport.WTG_xfer_on_import_data_status(3L, true, (short) (nCounter / 7), (short) 0);
					}

				}
				
				if (cursor != null)
					cursor.close();


				// Final report with the messages reached and the computed total; after a cancel
				// the first value may be lower.
				EngineExport.WTG_xfer_on_import_data_status(3L, true, (short) (nCounter / 7), (short) nTotalSMS);
			}

		}

		catch (Exception e)
		{
			
			// The task is not cancelled here, so onPostExecute still runs and reverts the default
			// messaging app.
			Logger.error("SMS -  restoreSMS", "Exception - " + e);
			EngineExport.WTG_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
			
			if (cursor != null)
				cursor.close();


		}

		// Closed after both the success and failure paths; the empty path closes it before returning.
		try
		{
			if (is != null)
			{
				is.close();
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

}
