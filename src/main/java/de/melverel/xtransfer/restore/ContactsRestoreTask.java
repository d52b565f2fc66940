/*
 * Imports contacts from a vCard file on a background AsyncTask. onPreExecute stores the task and
 * requests the contact permissions. restoreContacts then reads the file card by card with a
 * VCardReader that has ContactScribe registered. It hands each card to EZVCardParser.importContact
 * and reports progress and the final count through EngineExport.
 */
package de.melverel.xtransfer.restore;

import android.Manifest;
import android.os.AsyncTask;
import android.util.Log;

import app.AppContext;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.vcard.ContactScribe;
import de.melverel.xtransfer.vcard.EZVCardParser;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import java.io.File;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class ContactsRestoreTask extends AsyncTask<Void, Integer, Void> {

    private AsyncTask<Void, Integer, Void> runningTask = null;
    int contactCount = 0;
    File contactsFile;
    String filePath;

    public ContactsRestoreTask(String flPath) {
        filePath = flPath;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        restoreContacts();
        return null;
    }

    @Override
    protected void onPreExecute() {
        runningTask = this;
        DeviceUtils.requestPermission(Manifest.permission.READ_CONTACTS);
        DeviceUtils.requestPermission(Manifest.permission.WRITE_CONTACTS);
    }

    @Override
    protected void onPostExecute(Void unused) {
        contactCount = 0;
    }

    public void restoreContacts() {
        try {
            // new File throws NullPointerException for a null path; the catch then leaves
            // contactsFile null, and the method returns below without any status report.
            contactsFile = new File(filePath);
        } catch (Exception e) {
            Log.e("RestoreContacts", "RestoreContacts - Exception   " + e);
        }
        VCardReader ezvReader = null;
        try {
            if (contactsFile == null)
                return ;
            ezvReader = new VCardReader(contactsFile);
            ezvReader.registerScribe(new ContactScribe());
            EZVCardParser ezvContactParser = new EZVCardParser(AppContext.getContext());
            VCard vCard = null;
            // The loop ends on the first null from readNext() or on cancellation.
            while ((vCard = ezvReader.readNext()) != null) {
                // Importing vCard
                if (isCancelled()) break;
                contactCount++;
                // Every tenth card reports progress with a total of 0, since the card count is
                // only known at the end; the count already includes the card about to be imported.
                if (contactCount % 10 == 0) {
                    EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CONTACTS, true, (short) contactCount, (short) 0);
                }
                ezvContactParser.importContact(vCard);
            }
            ezvReader.close();
            // Done and total are the same count, so a cancel after 25 cards reports 25 of 25 as a
            // success.
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CONTACTS, true, (short) contactCount, (short) contactCount);
        } catch (Exception e) {
            EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_CONTACTS, false, (short) 0, (short) 0);
            // Cancelling skips onPostExecute, so contactCount is not reset on this path.
            runningTask.cancel(true);
            try { if (ezvReader != null) ezvReader.close(); } catch (java.io.IOException ignored) { }
        }
    }
}
