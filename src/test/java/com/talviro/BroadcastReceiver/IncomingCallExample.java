package com.talviro.BroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start, not part of the test run: an incoming call as Android and the app's JavaScript half
 * hand it to this code. Robolectric sends no phone-state broadcasts, so this does the host's part.
 * mvn test -Dtest=IncomingCallExample -Dnumber=+4722334455 [-Dlanguage=en] [-Dposition=top|middle|bottom]
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // The user grants the overlay permission; the JavaScript half writes its settings.
        ShadowSettings.setCanDrawOverlays(true);
        SharedPreferences.Editor prefs = app.getSharedPreferences("prefs.db", 0).edit()
                .putBoolean("ShowNumberLookup", true)
                .putBoolean("LoggedOn", true);
        if (System.getProperty("language") != null) prefs.putString("language", System.getProperty("language"));
        if (System.getProperty("position") != null) {
            prefs.putString("NumberLookupDisplayPosition", "see_who_is_calling.screen_position_" + System.getProperty("position"));
        }
        prefs.commit();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, System.getProperty("number", "+4722334455"));
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("receiver started: " + started.getComponent().getClassName());
        Robolectric.buildActivity(NumberLookupActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NumberLookupLayout overlay = NumberLookUpUtil.numberLookupLayout;
        print("ringing", overlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("after the lookup", overlay);

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        print("answered", overlay);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        System.out.println("hung up: overlay removed = " + (NumberLookUpUtil.numberLookupLayout == null && !overlay.isAttachedToWindow()));
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String step, NumberLookupLayout overlay) {
        System.out.println(step + ": name = \"" + ((TextView) overlay.findViewWithTag("name")).getText()
                + "\", transfer button " + (overlay.btnTransfer.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + (overlay.btnTransfer.isEnabled() ? " and enabled" : " and disabled")
                + ", window gravity = " + gravityName(((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity));
    }

    private static String gravityName(int gravity) {
        return gravity == Gravity.TOP ? "top" : gravity == Gravity.BOTTOM ? "bottom" : gravity == Gravity.CENTER_VERTICAL ? "middle" : "" + gravity;
    }
}
