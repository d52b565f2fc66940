/*
 * Holds the process-wide login state for the interact service in static fields. It forwards three
 * requests (connect, automatic account creation and token login) to the native EngineExport layer,
 * taking server settings from app resources and device identity from DeviceUtils. Call init first
 * to connect. createAutoAccount and attemptTokenLogin record which request was sent in
 * lastOperation, so later handling of the engine's answer can tell the two apart.
 */
package de.melverel.xtransfer;

import android.os.Build;

import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.WifiUtils;

import timber.log.Timber;

import app.AppContext;
import wtg.common.EngineExport;

public class Interact {
  /**
   * Read once when the class is loaded, so AppContext must already hold a context by then.
   */
  static android.content.Context ctx = AppContext.getContext();

  public static final int INTERACT_OP_UNKNOWN = 0;
  public static final int INTERACT_OP_CREATE_ACCOUNT = 1;
  public static final int INTERACT_OP_LOGIN = 2;
  public static final int INTERACT_OP_TOKEN_LOGIN = 3;

  public static long accountID = 0;
  public static long deviceID = 0;
  public static String loginTokenBase64;
  public static String loginToken;
  public static Boolean loggedIn = false;
  public static Boolean connected = false;
  public static int lastOperation = 0;
  public static Boolean autoRegisterTriggered = false;

  public static Boolean init() {
    // The engine's connect result becomes both the shared connected flag and the return value.
    connected = EngineExport.init_interact(ctx.getString(R.string.interactServerHostname),
        (short) ctx.getResources().getInteger(R.integer.interactServerSSLPort),
        true,
        (short) ctx.getResources().getInteger(R.integer.interactServerDomain),
        ctx.getString(R.string.app_name),
        BuildConfig.VERSION_NAME,
        "Android",
        Constants.PRODUCT_ID,
        WifiUtils.getLocalIpAddress(AppContext.getContext()));

    return connected;
  }

  public static void createAutoAccount() {
    lastOperation = INTERACT_OP_CREATE_ACCOUNT;
    final String subscriberInfo = DeviceUtils.getAndroidId(ctx);
    final String imei = DeviceUtils.getImei(ctx);
    autoRegisterTriggered = true;

    EngineExport.intractable_create_account_auto((short) Constants.OS_TYPE_ANDROID,
        Build.MANUFACTURER,
        Build.MODEL,
        DeviceUtils.getDeviceName(ctx),
        subscriberInfo,
        imei, (short) Constants.PRODUCT_ID,
        AppContext.getContext().getString(R.string.intractableServerURL),
        (short) ctx.getResources().getInteger(R.integer.interactServerDomain));
  }

  public static Boolean attemptTokenLogin() {
    // Returns true only to say the token request was sent, not that login succeeded. A device ID
    // of zero or less, or a null or empty token, sends nothing and returns false.
    if (Interact.deviceID > 0 && Interact.loginToken != null && !Interact.loginToken.isEmpty()) {
      lastOperation = INTERACT_OP_TOKEN_LOGIN;
      EngineExport.interact_login_with_token(Interact.deviceID, Interact.loginToken);
      return true;
    } else {
      Timber.e("### interact token login failed ###");
      return false;
    }
  }
}
