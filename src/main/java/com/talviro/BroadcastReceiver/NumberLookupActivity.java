package com.talviro.BroadcastReceiver;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by CallStateListener for a calling number; the overlay is added on the application
 * context, so it outlives this activity.
 */
public class NumberLookupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NumberLookUpUtil.loadNumberLookUpOverlay(getIntent().getStringExtra("lookupNumber"), null, getApplicationContext());
        finish();
    }
}
