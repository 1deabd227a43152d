package com.pelmeria;

import android.app.Activity;

/**
 * Stand-in for the NativeScript host's main activity (not in this repo), which runs the app's
 * JavaScript half; the overlay's transfer / open button starts it by name. It shows nothing here.
 */
public class NativeScriptActivity extends Activity {
}
