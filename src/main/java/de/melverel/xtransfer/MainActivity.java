/*
 * Sets up AppContext with this activity as both the context and the location enabler, and, when an
 * account id is stored, loads the saved login into Interact's static fields. It shows MainFragment
 * on first creation. It is also where prompts come back to: a granted permission reruns the export
 * for its data type, and a refusal reports that export as failed with an empty path. Answers to
 * the SMS and MMS default-app prompts resume or fail the import, using the file path kept in
 * preferences.
 */
package de.melverel.xtransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import app.AppContext;
import de.melverel.xtransfer.p2p.P2pController;
import de.melverel.xtransfer.util.PrefsUtils;
import de.melverel.xtransfer.util.TextCodec;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

/**
 * The launcher: sets up the app's context, brings the saved interact account back and shows
 * MainFragment. Permission and default-SMS prompts come back here.
 */
public class MainActivity extends FragmentActivity implements LocationEnabler {
    /**
     * The MMS import's default-SMS prompt (MmsRestoreTask).
     */
    private static final int REQ_CODE_MMS_RESTORE = 997;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // before anything touches EngineImport, which reads the controller once
        AppContext.set(this, new P2pController(), this);

        // A stored id of -1 is treated as no saved account, so the device id and token are loaded
        // only when it differs.
        long accountId = PrefsUtils.getLongPref(this, "account_id");
        if (accountId != -1) {
            Interact.accountID = accountId;
            Interact.deviceID = PrefsUtils.getLongPref(this, "device_id");
            Interact.loginToken = PrefsUtils.getStringPref(this, "token");
            // The token is turned into UTF-8 bytes first; DEFAULT flags keep Base64 line wrapping
            // in the encoded form.
            Interact.loginTokenBase64 = Base64.encodeToString(TextCodec.encode(Interact.loginToken), Base64.DEFAULT);
        }

        // After a recreation the fragment manager restores MainFragment itself, so replacing it
        // again would discard the restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    public void enableLocation() {
        // Opens the system location settings screen; no result is awaited.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * DeviceUtils.requestRuntimePermissions asks with the data type as request code, 0 for the
     * contacts export's storage permission; the export runs again once everything is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // codes above the data types (22) come from DeviceUtils.requestPermission: nothing waits
        if (requestCode > EngineImport.FILE_TYPE_MMS) {
            return;
        }
        // Any other code is the data type itself, e.g. request code 3 exports type 3.
        long type = (requestCode == 0) ? EngineImport.FILE_TYPE_CONTACTS : requestCode;
        // An empty result array, which a cancelled prompt can give, counts as refused.
        boolean granted = grantResults.length > 0;
        // One denied permission makes the whole request count as refused.
        for (int result : grantResults) {
            granted &= (result == PackageManager.PERMISSION_GRANTED);
        }
        if (granted) {
            EngineImport.WTG_P_export_data(type);
        } else {
            // The status and then the empty export with zero counts tell the engine that this type
            // produced no file.
            EngineExport.WTG_xfer_on_export_data_status(type, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(type, "", (short) 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The path saved before the prompt; only the two restore branches use it.
        String filePath = PrefsUtils.getStringPref(this, "filePath");
        if (requestCode == Constants.REQ_CODE_SMS_RESTORE) {
            if (resultCode == Activity.RESULT_OK) {
                EngineImport.resumeSMSTask(filePath);
            } else {
                EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_SMS, false, (short) 0, (short) 0);
            }
        } else if (requestCode == REQ_CODE_MMS_RESTORE) {
            if (resultCode == Activity.RESULT_OK) {
                EngineImport.restoreSMSOrMMS(EngineImport.FILE_TYPE_MMS, filePath, true);
            } else {
                EngineExport.WTG_xfer_on_import_data_status(EngineImport.FILE_TYPE_MMS, false, (short) 0, (short) 0);
            }
        } else if (requestCode == Constants.REQ_CODE_CHANGE_DEFAULT_MESSAGE_APP) {
            // Reported whatever the result code is.
            EngineExport.WTG_xfer_on_sms_imported();
        }
    }
}
