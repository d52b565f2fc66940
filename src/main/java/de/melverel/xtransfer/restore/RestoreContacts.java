/*
 * Imports contacts from a vCard file in the background. VCardReader, with AndroidCustomFieldScribe
 * registered, reads one card at a time and ContactOperations inserts it, with progress sent to
 * EngineExport.WTG_xfer_on_import_data_status under category 1. Any exception reports failure,
 * cancels the task and closes the reader.
 */
package de.melverel.xtransfer.restore;

import android.Manifest;
import android.os.AsyncTask;
import android.util.Log;

import de.melverel.xtransfer.contacts.AndroidCustomFieldScribe;
import de.melverel.xtransfer.contacts.ContactOperations;
import de.melverel.xtransfer.utils.OSUtils;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import wtg.Context;
import wtg.common.EngineExport;

public class RestoreContacts extends AsyncTask<Void, Integer, Void>
{
	private FileOutputStream fos = null;
	private FileInputStream fis;
	private static ArrayList<String> vCard;
	private AsyncTask<Void, Integer, Void> restoreContactsTask = null;
	int nTotalContacts = 0;
	int nCounter = 0;
	File file;
	String sFilePath;

	public RestoreContacts(String Filepath)
	{
		this.sFilePath = Filepath;
	}

	protected void onPreExecute()
	{
		restoreContactsTask = this;

		OSUtils.checkPermission(Manifest.permission.READ_CONTACTS);
		OSUtils.checkPermission(Manifest.permission.WRITE_CONTACTS);

	}

	@Override
	protected Void doInBackground(Void... param)
	{
		restoreContacts();
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		new File(sFilePath);
		// Runs only for a task that finished without being cancelled.
		nCounter = 0;
	}

	public void restoreContacts()
	{
		try
		{
			file = new File(sFilePath);

		}
		catch (Exception e)
		{
			Log.e("RestoreContacts", "RestoreContacts - Exception   " + e);
		}

		VCardReader vCardReader = null;
		try
		{
			if (file != null)
			{

				vCardReader = new VCardReader(file);
				vCardReader.registerScribe(new AndroidCustomFieldScribe());
				ContactOperations contactOperations = new ContactOperations(Context.get());

				VCard cardImport;
				while ((cardImport = vCardReader.readNext()) != null)
				{
					if (isCancelled())
					{
						break;
					}

					// The counter is raised before the insert, so a report includes the card about
					// to be inserted; one report goes out every 10 cards.
					nCounter++;
					if (nCounter % 10 == 0)
					{
						EngineExport.WTG_xfer_on_import_data_status(1L, true, (short) nCounter, (short) 0);
					}
					contactOperations.insertContact(cardImport);

				}
				vCardReader.close();
			
				// The total is not known before reading, so the final count is sent as both the
				// done and the total value, e.g. 25 and 25.
				EngineExport.WTG_xfer_on_import_data_status(1L, true, (short) (nCounter), (short) (nCounter));

			}
		}

		catch (Exception e)
		{
			EngineExport.WTG_xfer_on_import_data_status(1L, false, (short) 0, (short) 0);
			restoreContactsTask.cancel(true);
			// Closing can itself throw; that is ignored so the failure report above stands.
			try { if (vCardReader != null) vCardReader.close(); } catch (java.io.IOException ignored) { }
		}
	}

}
