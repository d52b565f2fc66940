package de.melverel.xtransfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import phone.PhoneProviders;

/** The host's part: the phone's providers, the app's start, and what the engine stand-in was told. */
final class Host {

    /** Registers the phone's providers, then starts the app through its launcher activity. */
    static MainActivity start() {
        PhoneProviders providers = Robolectric.setupContentProvider(PhoneProviders.class,
                String.join(";", PhoneProviders.AUTHORITIES));
        for (String authority : PhoneProviders.AUTHORITIES) {
            ShadowContentResolver.registerProviderInternal(authority, providers);
        }
        // background work of AsyncTasks runs at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The engine calls so far, one a line. */
    static String calls() {
        return ShadowLog.getLogsForTag("EngineExport").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /** Every row at the URI, one a line, as "column=value " for each non-null column. */
    static String rows(Uri uri) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getType(i) != Cursor.FIELD_TYPE_NULL && cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                        rows.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
                    }
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    /** Waits up to 5 s for the app's threads, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.interrupted(); // a task's cancel(true) interrupts the thread it ran on: this one
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls(), condition.getAsBoolean());
    }
}
