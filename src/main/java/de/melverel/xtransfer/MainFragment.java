/*
 * Shows the transfer user interface as a bundled web page and starts the native transfer engine
 * when the view is built. onCreateView inflates the layout, keeps the WebView and calls
 * configureWebView. configureWebView loads the page with port and language settings in its query
 * string, runs initTransfer, then passes the current login state to the engine. initTransfer
 * gathers server settings from resources and device details from the system, and hands them to the
 * engine in a single call. Last, a chrome client is set that sends page console output to the log
 * and answers permission requests from the page.
 */
package de.melverel.xtransfer;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import androidx.fragment.app.Fragment;

import java.util.Locale;

import app.AppContext;
import de.melverel.xtransfer.util.DeviceUtils;
import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class MainFragment extends Fragment
{
    /**
     * Set in onCreateView before configureWebView runs; configureWebView reads it without a null
     * check, so it must not be called any earlier.
     */
    private WebView webView;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.content_xtransfer_main, container, false);
        webView = view.findViewById(R.id.webview);
        // Configuring the view also initialises the engine, so each new view of this fragment runs
        // initTransfer again.
        configureWebView();
        return view;
    }
    
    public void initTransfer() {
        // Server values are narrowed to short, so a resource integer above 32767 wraps: 40000
        // would become -25536.
        short interact_port, interact_domain, xferd_port;
        boolean ssl_enabled;
        
        Log.d("Buildversion", "Build version  - " + DeviceUtils.getFormattedTimestamp());

        // read settings from configuration
        Context context = AppContext.getContext();
        Resources res = context.getResources();
        xferd_port = (short) Constants.WTG_X_TRANSFER_PORT;
        interact_port = (short)res.getInteger(R.integer.interactServerSSLPort);
        // SSL is always requested, and the port read above is the SSL port resource.
        ssl_enabled = true;
        interact_domain = (short)res.getInteger(R.integer.interactServerDomain);

        // app label as platform
        String platform     = getString(R.string.app_name);
        String mobile_os    = "Android";
        String version_name = "3.2.8";
        // The version code reuses the same formatted build timestamp that is logged at the start
        // of this method.
        String version_code = DeviceUtils.getFormattedTimestamp();
        
        String androidId    = DeviceUtils.getAndroidId(getActivity());
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.MODEL;
        short type;

        // The device type is 7 when the UI mode is television and the Android constant in every
        // other mode.
        int uiMode = ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .getCurrentModeType();
        if(uiMode == Configuration.UI_MODE_TYPE_TELEVISION){
            type = (short)7;
        }else{
            type = (short) Constants.OS_TYPE_ANDROID;
        }
    
        String uuid         = DeviceUtils.getImei(getActivity());
        String name         = DeviceUtils.getDeviceName(getActivity());
        String phonenumber       = "";
        short language_code = 37;
        short pincode       = 608;

        // Arguments are positional and must match the engine's parameter order; the leading empty
        // string and the empty phone number are passed as they are.
        EngineExport.WTG_xfer_init_transfer("", interact_port, ssl_enabled, interact_domain, platform, version_name, version_code, mobile_os, androidId, manufacturer, model, type, uuid, name, phonenumber, language_code, pincode, xferd_port);

        
    }
    
    public void configureWebView() {

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        String app_port = String.valueOf(Constants.WTG_X_TRANSFER_PORT);
        String module_enabled = "false"; 
        String has_requested_compat_permissions = "";
        String language = Locale.getDefault().getLanguage();
        // The query string carries settings to the page. With a German locale it holds
        // os_language=de and link_mhc=true, while any other language gives link_mhc=false. The
        // language parameter comes from the engine's own configuration, not from the locale.
        String url = "file:///android_asset/dist/index.html" +
                "?port=" + app_port +
                "&module=" + module_enabled +
                has_requested_compat_permissions +
                "&os_language=" + language +
                "&language=" + EngineImport.WTG_P_get_cfg_string("language") +
                "&link_wenewa=" + "true" +
                "&link_mhc=" + ("de".equals(language) ? "true" : "false");
        webView.loadUrl(url);

        // initialise the transfer engine
        initTransfer();
        // This runs after initTransfer, so the engine is set up before it learns whether the user
        // is logged in.
        EngineExport.WTG_interact_on_connection_changed(Interact.loggedIn);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Only ERROR messages keep their source and line; DEBUG and any unknown level are
                // logged as verbose.
                switch (message.messageLevel()) {
                case ERROR:
                    Log.e("XUI", String.format("%s (%s:%d)", message.message(), message.sourceId(), message.lineNumber()));
                    break;
                case WARNING:
                    Log.w("XUI", message.message());
                    break;
                case LOG:
                    Log.i("XUI", message.message());
                    break;
                case TIP:
                    Log.d("XUI", message.message());
                    break;
                case DEBUG:
                default:
                    Log.v("XUI", message.message());
                    break;
                }
                // Returning true marks every console message as handled.
                return true;
            }
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The grant or deny decision is made on the UI thread of the hosting activity.
                getActivity().runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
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
}
