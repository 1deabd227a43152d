package com.talviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.pelmeria.gen.android.app.Dialog_vendor_2_557369_DialogImpl;
import com.talviro.BroadcastReceiver.PhoneNumbersUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example, not part of the test run: the calls the app's JavaScript half makes to the Java classes.
 * mvn test -Dtest=ScriptSideExample -Dnumber=+4722334455
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptSideExample {

    @Test
    public void run() {
        String number = System.getProperty("number", "+4722334455");
        System.out.println("display: " + PhoneNumbersUtil.formatNumberForDisplay(number, "NO"));
        System.out.println("E.164:   " + PhoneNumbersUtil.formatNumberToE164(number, "NO"));
        System.out.println("parsed:  " + Arrays.toString(PhoneNumbersUtil.parsePhoneNumber(number)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog_vendor_2_557369_DialogImpl dialog = new Dialog_vendor_2_557369_DialogImpl(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Runtime")) {
            System.out.println("runtime received: " + item.msg);
        }
    }
}
