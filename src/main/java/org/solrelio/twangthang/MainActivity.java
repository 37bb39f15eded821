package org.solrelio.twangthang;

import android.app.Activity;
import android.os.Bundle;

/** The app's Activity: hands itself to BtBridge and passes on the permission prompt's answer. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BtBridge.attach(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        BtBridge.onPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
