/*
 * Plays one incoming call from start to end and prints the overlay at each step instead of
 * asserting anything. It starts ServicesStub from the directory file and can add a phone contact.
 * It writes the permission, sign-in and settings preferences from system properties, then rings
 * and waits until the lookup has replaced the number on the overlay. After that it prints any
 * usage reports the service received, answers the call and hangs up.
 */
package com.talviro.BroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.talviro.stubs.ContactsProviderStub;
import com.talviro.stubs.ServicesStub;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start, not part of the test run: an incoming call as Android and the app's JavaScript half
 * hand it to this code. Robolectric sends no phone-state broadcasts, so this does the host's part.
 * mvn test -Dtest=IncomingCallExample -Dnumber=+4722334455 [-Dcontact="Ola Nordmann=22334455"]
 * [-Dlanguage=en] [-Dposition=top|middle|bottom]
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Lookups are answered from stubs/directory.json, read relative to the working directory.
        ServicesStub service = new ServicesStub(new File("stubs/directory.json"), 0);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        String contact = System.getProperty("contact");
        if (contact != null) {
            // The contact splits at the first = into name and number, and the name at its first
            // space, so "Ola Nordmann=22334455" gives Ola, Nordmann and 22334455. A single word
            // leaves the family name null.
            String[] nameAndNumber = contact.split("=", 2);
            String[] names = nameAndNumber[0].trim().split(" ", 2);
            Calls.addContact(app, 1, names[0], names.length > 1 ? names[1] : null, nameAndNumber[1]);
        }

        // The user grants the overlay permission and signs in; the JavaScript half writes its settings.
        ShadowSettings.setCanDrawOverlays(true);
        // customHeaders is a JSON list of key and value pairs that the usage report carries as
        // extra headers, here X-Client.
        SharedPreferences.Editor prefs = app.getSharedPreferences("prefs.db", 0).edit()
                .putBoolean("ShowNumberLookup", true)
                .putBoolean("LoggedOn", true)
                .putString("customHeaders", "[{\"key\":\"X-Client\",\"value\":\"example\"}]");
        Calls.signIn(prefs, service.url(), "example-access-token");
        if (System.getProperty("language") != null) prefs.putString("language", System.getProperty("language"));
        if (System.getProperty("position") != null) {
            prefs.putString("NumberLookupDisplayPosition", "see_who_is_calling.screen_position_" + System.getProperty("position"));
        }
        // One commit writes every key before the call starts.
        prefs.commit();

        String number = System.getProperty("number", "+4722334455");
        NumberLookupLayout overlay = Calls.ring(app, number);
        print("ringing", overlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // parsePhoneNumber returns the region at index 0 and the number at index 2. The display
        // form built here is what the overlay first shows, so the wait below ends once a looked-up
        // name replaces it.
        String[] parsed = PhoneNumbersUtil.parsePhoneNumber(number);
        String displayNumber = PhoneNumbersUtil.formatNumberForDisplay(parsed[2], parsed[0]);
        Calls.waitUntil(() -> !Calls.nameOf(overlay).contains(displayNumber));
        print("looked up", overlay);

        // Drains the received queue until it stays empty for two seconds and prints only the PUT
        // usage reports, skipping the GET lookups.
        for (ServicesStub.Received request; (request = service.received.poll(2, TimeUnit.SECONDS)) != null; ) {
            if (request.method.equals("PUT")) {
                System.out.println("usage report received: user " + request.id + ", " + request.query
                        + ", Authorization: " + request.header("Authorization") + ", X-Client: " + request.header("X-Client"));
            }
        }

        Calls.state(app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        print("answered", overlay);

        Calls.state(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        // The overlay counts as removed only when the static reference is cleared and the view is
        // detached.
        System.out.println("hung up: overlay removed = " + (NumberLookUpUtil.numberLookupLayout == null && !overlay.isAttachedToWindow()));
        service.stop();
    }

    private static void print(String step, NumberLookupLayout overlay) {
        System.out.println(step + ": name = \"" + Calls.nameOf(overlay)
                + "\", transfer button " + (overlay.btnTransfer.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + (overlay.btnTransfer.isEnabled() ? " and enabled" : " and disabled")
                + ", window gravity = " + gravityName(((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity));
    }

    private static String gravityName(int gravity) {
        // A gravity that is not top, bottom or middle prints as its number.
        return gravity == Gravity.TOP ? "top" : gravity == Gravity.BOTTOM ? "bottom" : gravity == Gravity.CENTER_VERTICAL ? "middle" : "" + gravity;
    }
}
