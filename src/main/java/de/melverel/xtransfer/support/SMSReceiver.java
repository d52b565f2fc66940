package de.melverel.xtransfer.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Writes restored messages into the system's SMS store.
 */
public class SMSReceiver {

    /**
     * Inserts one message into content://sms, in the thread of its number.
     */
    public static void insertSms(Context context, ThreadIdResolver resolver, String number, String read, String date,
                                String body, String status, String type) {
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("read", read);
        values.put("date", date);
        values.put("body", body);
        values.put("status", status);
        values.put("type", type);
        values.put("thread_id", resolver.getThreadId(context, number));
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(Uri.parse("content://sms"), values);
    }
}
