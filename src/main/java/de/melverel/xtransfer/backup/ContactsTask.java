/*
 * Exports every contact as one multi-contact vCard file and reports the outcome to the transfer
 * engine. onPreExecute sets the static target path and stops the task if the contacts permission
 * is missing. exportContacts counts the contacts, asks buildVcardUri for a vCard URI that names
 * all of them by lookup key, and copies the bytes behind that URI into the file. onPostExecute
 * reports the path, the contact count and the file size.
 */
package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.AppContext;
import de.melverel.xtransfer.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class ContactsTask extends AsyncTask<Void, Integer, Void>
{

    /**
     * Holds this instance so exportContacts can cancel it; it is set in onPreExecute.
     */
    private android.os.AsyncTask<Void, Integer, Void> task = null;
    int count = 0;
    /**
     * Taken when the task is constructed, so the application context must already be available at
     * that point.
     */
    ContentResolver resolver = AppContext.getContext().getContentResolver();

    @Override
    protected Void doInBackground(Void... voids) {
        exportContacts();
        return null;
    }

    public void exportContacts() {
        try {
            Cursor phones = null;
            try {
                // A null cursor makes the close call throw, and the catch turns that into a count
                // of 0, the same as a failed query.
                phones = AppContext.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                count = (phones == null ? 0 : phones.getCount());
                phones.close();
            } catch (Exception e) {
                count = 0;
            }

            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_CONTACTS, true, (short) 0, (short) count);
            // With no contacts, an empty result is sent and the task is cancelled before any file
            // is opened.
            if (count == 0) {
                EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CONTACTS, "", (short) count, 0);
                task.cancel(true);
                return;
            }

            // contactsPath was set in onPreExecute, which runs before doInBackground.
            final File contactBackUp = new File(contactsPath);
            // Opening the stream empties any earlier backup at this path.
            final FileOutputStream baos = new FileOutputStream(contactBackUp);

            Uri uri = buildVcardUri();

            try {
                // If no descriptor is returned, nothing is copied: the file stays empty, yet the
                // export counts as done and onPostExecute reports a size of 0.
                AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
                if(fd != null)
                {
                    FileInputStream fis = null;
                    try
                    {
                        fis = fd.createInputStream();
                        int checkRetryCount = 0;
                        // wait up to five times for the vCard data to become available
                        while ((fis.available() == 0) && (checkRetryCount < 5))
                        {
                            // There are at most five waits of 100 ms, so copying starts after
                            // about half a second at the latest, whether or not data is ready.
                            Thread.sleep(100);
                            checkRetryCount++;
                        }

                        // Data is copied in 5000-byte chunks, and each chunk is flushed as soon as
                        // it is written.
                        int size = 5000;
                        byte[] buf = new byte[size];
                        // Copying goes on until the end of the stream, even while it is momentarily empty.
                        int len;
                        while ((len = fis.read(buf, 0, size)) != -1)
                        {
                            baos.write(buf, 0, len);
                            baos.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // The exception is rethrown so the outer handler reports the failure.
                        throw e;
                    }
                    finally
                    {
                        fis.close();
                        fd.close();
                        baos.close();
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                throw e;
            }
            finally
            {
                // The inner finally may already have closed the stream; closing it again has no
                // effect.
                baos.close();
            }

            // The final progress status reports all contacts as done.
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_CONTACTS, true, (short) count, (short) count);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures, the copy's too, report an empty result and cancel, so onPostExecute does
            // not run.
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CONTACTS, "", (short) 0, 0);
            task.cancel(true);
        }
    }

    @Override
    protected void onPreExecute()
    {
        task = this;
        // The path is fixed here, before the permission check, so it is set even for a cancelled
        // task.
        contactsPath = DeviceUtils.getAppFilePath("ContactBackup.vcf");
        if (ContextCompat.checkSelfPermission(AppContext.getContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            EngineExport.WTG_xfer_on_export_data_status(EngineImport.FILE_TYPE_CONTACTS, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CONTACTS, "", (short) 0, 0);
            task.cancel(true);
            return;
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        File file = new File(contactsPath);
        EngineExport.WTG_xfer_on_export_data(EngineImport.FILE_TYPE_CONTACTS, contactsPath, (short) count, (int) file.length());
        task.cancel(true);
    }

    public static String contactsPath;

    /**
     * Joins every lookup key with ':' and appends the result, percent-encoded, to the multi-vCard
     * URI. Keys a and b give a:b, which is encoded as a%3Ab. Returns null if the query gives no
     * cursor.
     */
    public Uri buildVcardUri() {
        String QUERY_CONTACTS_COLS[] = { ContactsContract.Contacts.LOOKUP_KEY };
        Cursor cur = AppContext.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, QUERY_CONTACTS_COLS, null, null, null);
        if (cur == null) return null;
        try {
            int i=0;
            StringBuilder sb = new StringBuilder();
            while (cur.moveToNext()) {
                // The separator goes only between keys, so a single contact gives just its own
                // key.
                if (i!=0) sb.append(':');
                sb.append(cur.getString(0));
                ++i;
            }

            return Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                    Uri.encode(sb.toString()));
        } finally {
            cur.close();
        }
    }

}
