package de.melverel.xtransfer.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;

/**
 * Asks the system to make the package in the extra "defaultSmsApplication" the default SMS app,
 * and finishes with the answer as its result.
 */
public class SetDefaultMessageAppActivity extends Activity {
    private static final int REQ_CODE_CHANGE_DEFAULT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getIntent().getStringExtra("defaultSmsApplication"));
        startActivityForResult(intent, REQ_CODE_CHANGE_DEFAULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);
        finish();
    }
}
