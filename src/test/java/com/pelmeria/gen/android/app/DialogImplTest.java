/*
 * Checks that a new Dialog_vendor_2_557369_DialogImpl adds itself to Runtime.instances, and that a
 * back press and then a dismissal each reach Runtime. The test sees each call as a log line under
 * the "Runtime" tag and expects exactly those two lines, in that order.
 */
package com.pelmeria.gen.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.pelmeria.Runtime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DialogImplTest {

    @Test
    public void backPressAndDetachReachTheRuntime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog_vendor_2_557369_DialogImpl dialog = new Dialog_vendor_2_557369_DialogImpl(activity);
        assertTrue(Runtime.instances.contains(dialog));
        dialog.show();
        // Runs the main looper's pending tasks so the dialog is showing before any key is sent to
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        // The back press is sent as a down and an up event, and the expected log has one
        // onBackPressed line for the pair.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Runtime")) {
            calls.add(item.msg);
        }
        assertEquals(List.of("callJSMethod onBackPressed on " + dialog, "callJSMethod onDetachedFromWindow on " + dialog), calls);
    }
}
