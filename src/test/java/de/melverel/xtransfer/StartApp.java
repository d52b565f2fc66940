package de.melverel.xtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: Robolectric as the host registers the phone's providers (stubs/) and starts
 * the app through its launcher activity, then prints the page the WebView loaded and what the
 * engine stand-in was told.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Host.start();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println(Host.calls());
    }
}
