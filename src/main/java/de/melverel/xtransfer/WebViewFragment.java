/*
 * Shows the bundled web user interface in a WebView and starts the native transfer engine that the
 * page talks to. When the view is created, makeWebview configures the WebView and loads the local
 * page with its settings passed as query parameters. It then starts the engine through
 * initTransfer and hands it the current login state. Finally it installs a client that routes page
 * console output to logcat and answers page permission requests.
 */
package de.melverel.xtransfer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import de.melverel.xtransfer.util.DeviceUtils;

import java.util.Locale;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class WebViewFragment extends Fragment {
    private WebView mWebView;
    private static final int REQ_CODE_INIT_PERMISSIONS = 123;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_xtransfer_main, container, false);

        mWebView = view.findViewById(R.id.webview);
        makeWebview();

        return view;
    }

    public void makeWebview() {

        // The asset page runs scripts and is loaded from a file URL. These settings let it run and
        // reach other URLs from there, and let media start without a user gesture.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        String language = java.util.Locale.getDefault().getLanguage();
        // The query string carries the engine port, the debug flag as module, the system language,
        // and the language stored in the engine configuration. It also sets link_mhc, which is
        // true only when the system language is German. Example: a German device on a release
        // build gets port=9091&module=false&os_language=de and ends with link_mhc=true.
        String url = "file:///android_asset/dist/index.html" +
                "?port=" + Constants.WTG_X_TRANSFER_PORT +
                "&module=" + BuildConfig.DEBUG +
                "&os_language=" + language +
                "&language=" + EngineImport.WTG_P_get_cfg_string("language") +
                "&link_mhc=" + ("de".equals(language) ? "true" : "false");
        mWebView.loadUrl(url);
        // The engine is started right after the page load is requested. The engine then receives
        // the current interact login flag.
        initTransfer();
        EngineExport.WTG_interact_on_connection_changed(Interact.loggedIn);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                // Maps each console level to the matching logcat priority under the tag XUI, and
                // only errors include source and line. Returning true marks the message as
                // handled.
                switch (consoleMessage.messageLevel()) {
                    case ERROR:
                        Log.e("XUI", String.format("%s (%s:%d)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber()));
                        break;
                    case WARNING:
                        Log.w("XUI", consoleMessage.message());
                        break;
                    case LOG:
                        Log.i("XUI", consoleMessage.message());
                        break;
                    case TIP:
                        Log.d("XUI", consoleMessage.message());
                        break;
                    default:
                        Log.v("XUI", consoleMessage.message());
                }
                return true;
            }

            // Grants permission requests only to the locally bundled page.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                final Activity act = getActivity();
                // The grant or deny decision is posted to the UI thread of the hosting activity.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request.getOrigin().toString().equals("file:///")) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passes the app name, version, build timestamp, platform and device identity to the engine.
     * It also passes the same transfer port that the page receives in its URL, so both sides use
     * one port.
     */
    public void initTransfer() {
        Log.d("Buildversion","Build version  - " + DeviceUtils.getFormattedTimestamp());
        EngineExport.WTG_xfer_init_transfer("",
                (short) 5002,
                true,
                (short) 0,
                getString(R.string.app_name),
                BuildConfig.VERSION_NAME,
                DeviceUtils.getFormattedTimestamp(),
                "Android",
                DeviceUtils.getAndroidId(getActivity()),
                Build.MANUFACTURER,
                Build.MODEL,
                (short) Constants.OS_TYPE_ANDROID,
                DeviceUtils.getImei(getActivity()),
                DeviceUtils.getDeviceName(getActivity()),
                "",
                (short) 37,
                (short)608,
                (short) Constants.WTG_X_TRANSFER_PORT);
    }
}
