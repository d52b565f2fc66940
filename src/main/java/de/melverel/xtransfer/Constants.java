package de.melverel.xtransfer;

import android.os.Environment;

import java.io.File;

import app.AppContext;

public class Constants {

  /**
   * Evaluated once, when Constants is first loaded, so AppContext.getContext() must already return a
   * context; the result is the external storage root plus the app name.
   */
  public static final String BACKUP_FILES_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppContext.getContext().getString(R.string.app_name) ;

  public static final int CHANNEL_TYPE_BACKUP = 5 ;
  public static final int OS_TYPE_ANDROID = 2 ;
  public static final int PRODUCT_ID = 150 ;
  public static final int REQ_CODE_SMS_RESTORE = 999;
  public static final int REQ_CODE_CHANGE_DEFAULT_MESSAGE_APP = 998;
  public static final int WTG_X_TRANSFER_PORT = 9091;
  public static final String DEFAULT_TETHERING_GW_IP = "192.168.43.1";
}
