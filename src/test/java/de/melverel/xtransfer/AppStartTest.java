/*
 * Starts the app once through Host.start and checks what the launch leaves behind: the fragment
 * shown, the page URL built from the stored language, the engine's init and connection calls,
 * console logging, and how the WebView's chrome client decides permission requests. Host.calls
 * reads the engine calls from log lines, so those assertions only make sense after Host.start has
 * returned.
 */
package de.melverel.xtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher shows MainFragment, loads the page and starts the engine. */
    @Test
    public void startLoadsPageAndInitsEngine() {
        // The language is stored before the start because the URL's language parameter is taken
        // from PREFS at start; commit writes it synchronously, so it is in place before the
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", 0).edit().putString("language", "fr").commit();
        MainActivity activity = Host.start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
        WebView webView = activity.findViewById(R.id.webview);
        // os_language follows the JVM's default locale, so the expected URL is built from it
        // rather than fixed, and the test passes under any machine locale.
        assertEquals("file:///android_asset/dist/index.html?port=9091&module=false&os_language="
                        + Locale.getDefault().getLanguage() + "&language=fr&link_wenewa=true&link_mhc=false",
                shadowOf(webView).getLastLoadedUrl());
        String calls = Host.calls();
        // Only the start and the end of the init call are pinned; the text between "Android, " and
        // ", 2," is left unchecked.
        assertTrue(calls, calls.contains("WTG_xfer_init_transfer[, 5002, true, 0, X-Transfer, 3.2.8, 20200918063902, Android, "));
        assertTrue(calls, calls.contains(", 2, , DefaultBluetoothDeviceName, , 37, 608, 9091]"));
        assertTrue(calls.contains("WTG_interact_on_connection_changed[false]"));

        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // A console error is expected under log tag XUI as the message followed by source and line
        // in parentheses.
        client.onConsoleMessage(new ConsoleMessage("broken", "page.js", 7, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(ShadowLog.getLogsForTag("XUI").stream().anyMatch(l -> l.msg.equals("broken (page.js:7)")));

        Request local = new Request("file:///");
        Request remote = new Request("https://example.org/");
        // The local file origin is expected to be granted, and the remote https origin denied or
        // left ungranted.
        client.onPermissionRequest(local);
        client.onPermissionRequest(remote);
        assertTrue(local.granted && !remote.granted);
    }

    /**
     * PermissionRequest whose grant and deny only set a flag, so the test can read the client's
     * decision; it always asks for video capture.
     */
    static class Request extends PermissionRequest {
        final Uri origin;
        boolean granted;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }
}
