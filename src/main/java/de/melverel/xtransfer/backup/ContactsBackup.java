/*
 * Exports all contacts as one vCard file in the background and reports progress and the result
 * through EngineExport, with the type code 1 in every call. onPreExecute sets the backup file path
 * and checks READ_CONTACTS. getContactBackup counts the contacts and builds a multi-vCard URI from
 * every lookup key with getAllContactsVcardUri. It then copies the stream that the contacts
 * provider returns for that URI into the file. onPostExecute reports the path, the contact count
 * and the file length. Each failure path reports an empty path with zeros and cancels the task.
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

import de.melverel.xtransfer.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wtg.Context;
import wtg.common.EngineExport;

public class ContactsBackup extends AsyncTask<Void,Integer,Void> {
    private AsyncTask<Void,Integer,Void> contactsBackupTask =null;
    public static String tempFilePath;
    int nTotalContacts=0;
    /**
     * Obtained when the object is constructed, so Context.get() must already work at that point.
     */
    ContentResolver resolver = Context.get().getContentResolver();
    int current_index=0;
    @Override
    protected void onPreExecute() {
        contactsBackupTask =this;
        // The path is set before the permission check, so getContactBackup and onPostExecute can
        // use it without creating it again.
        tempFilePath = OSUtils.createBackupFile("ContactBackup.vcf");
        if( ContextCompat.checkSelfPermission(Context.get(), android.Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED ) {
            EngineExport.WTG_xfer_on_export_data_status(1, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(1, "", (short) 0,(int)0);
            contactsBackupTask.cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        getContactBackup();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        File ContactFileSize = new File(tempFilePath);
        EngineExport.WTG_xfer_on_export_data(1, tempFilePath.toString(), (short)nTotalContacts, (int)ContactFileSize.length());
        contactsBackupTask.cancel(true);
    }

    /**
     * Joins the lookup key of every contact with ':' and appends the encoded list to
     * CONTENT_MULTI_VCARD_URI, giving one URI whose stream holds the vCards of all the listed
     * contacts. For example, the keys a1 and b2 become the segment a1:b2 before Uri.encode.
     * Returns null when the query gives no cursor.
     */
    public Uri getAllContactsVcardUri() {
        ContentResolver _ContentResolver = Context.get().getContentResolver();
        Cursor c = _ContentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                null, null, null);
        if (c == null) {
            // something abnormal with the data provider
            return null;
        }
        try {
            StringBuilder uriListBuilder = new StringBuilder();
            // The counter only prevents a separator before the first key.
            int index = 0;
            while (c.moveToNext()) {
                if (index != 0)
                    uriListBuilder.append(':');
                uriListBuilder.append(c.getString(0));
                index++;
            }
            return Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                    Uri.encode(uriListBuilder.toString()));
        } finally {
            // Closes the cursor even when building the URI throws.
            c.close();
        }
    }
    public void getContactBackup() {
        try{
            try {
                // The count comes from its own query, separate from the lookup-key query used for
                // the copy.
                Cursor dCursor = Context.get().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                if (dCursor != null) {
                    nTotalContacts = dCursor.getCount();

                }
                dCursor.close();
            } catch (Exception e) {
                // Any failure while counting sets the count to 0, which the next check treats as
                // having no contacts.
                nTotalContacts = 0;
            }

            EngineExport.WTG_xfer_on_export_data_status(1, true, (short)0, (short)nTotalContacts);
            // With no contacts the file is never opened; the task reports an empty result and
            // cancels.
            if(nTotalContacts == 0 ){
                EngineExport.WTG_xfer_on_export_data(1,"", (short) nTotalContacts, (int)0);
                contactsBackupTask.cancel(true);
                return;
            }

            File file = new File(tempFilePath);
            FileOutputStream fos = null;
            // Opening the stream creates the file or truncates an existing one.
            fos = new FileOutputStream(file);

            /** writing all contacts into .VCF file*/
            Uri uri = getAllContactsVcardUri();
            AssetFileDescriptor fd;
            try {
                // A null uri makes this call throw. The handler below logs it and throws it on, so
                // the export reports failure.
                fd = resolver.openAssetFileDescriptor(uri , "r");
                // When the provider gives no descriptor, the copy is skipped and the file stays
                // empty.
                if (fd != null) {
                    FileInputStream fis=null;
                    IOException copyError = null;

                    try
                    {
                        fis = fd.createInputStream();
                        int sleepCnt = 0;
                        // Waits in 100 ms steps, at most five, for data to become readable; after
                        // the fifth try the copy starts anyway and read blocks as needed.
                        while (fis.available() == 0 && ++sleepCnt <= 5) {
                            Thread.sleep(100);
                        }

                        byte buff[] = new byte[5000];
                        // Copies in 5000-byte chunks until the end of the stream.
                        int n;
                        while ((n = fis.read(buff, 0, buff.length)) != -1) {
                            fos.write(buff, 0, n);
                            // Flushing after each chunk pushes the bytes to the file before the
                            // next read.
                            fos.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // The IOException is held so that all three streams are closed first and
                        // the error is thrown afterwards.
                        copyError = e;
                    }
                    catch (Throwable t)
                    {
                        // Any other throwable also closes the input, descriptor and output before
                        // it is thrown on.
                        fis.close();
                        fd.close();
                        fos.close();
                        throw t;
                    }
                    fis.close();
                    fd.close();
                    fos.close();
                    if (copyError != null)
                        throw copyError;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                throw e2;
            } finally {
                // Runs on every path; closing an already closed FileOutputStream has no effect.
                fos.close();
            }
            // Reached only when the copy finished, so every contact is reported done.
            EngineExport.WTG_xfer_on_export_data_status(1, true, (short)nTotalContacts, (short)nTotalContacts);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // Any failure, including one thrown on from the copy, reports an empty path with zeros
            // and cancels.
            EngineExport.WTG_xfer_on_export_data(1,"", (short) 0,(int)0);
            contactsBackupTask.cancel(true);
        }
    }
}
