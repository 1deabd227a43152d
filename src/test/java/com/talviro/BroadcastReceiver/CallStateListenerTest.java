/*
 * Sends phone-state broadcasts through Calls and checks what the call handling does with the
 * number-lookup overlay: whether it opens, where its window sits, what it shows, and how
 * answering, closing, transferring and hanging up change it and the prefs.db preferences. Every
 * test starts from setUp, which clears the lookup statics, returns the phone to idle, grants the
 * overlay permission and turns on ShowNumberLookup and LoggedOn. Each test then changes only what
 * it checks.
 */
package com.talviro.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CallStateListenerTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs.db", 0);
        // Clears the overlay fields and sends an idle broadcast, so nothing from an earlier test's
        // call is left.
        Calls.reset(app);
        ShadowSettings.setCanDrawOverlays(true);
        // A ringing call starts the lookup activity only with both flags true; the options test
        // below turns off each one in turn.
        prefs.edit().putBoolean("ShowNumberLookup", true).putBoolean("LoggedOn", true).commit();
    }

    @Test
    public void ringingShowsTheOverlayWithTheFormattedNumber() {
        NumberLookupLayout overlay = ring();

        assertTrue(overlay.isAttachedToWindow());
        // With no language stored the caller line ends in "ringer", and +4722334455 is shown in
        // its national form 22 33 44 55.
        assertEquals("22 33 44 55 ringer", Calls.nameOf(overlay));
        // While the call only rings, the transfer button stays hidden.
        assertEquals(View.GONE, overlay.btnTransfer.getVisibility());
    }

    @Test
    public void ringingWordFollowsTheLanguage() {
        prefs.edit().putString("language", "en").commit();

        assertEquals("22 33 44 55 ringing", Calls.nameOf(ring()));
    }

    @Test
    public void withoutOverlayPermissionTheOptionIsSwitchedOff() {
        ShadowSettings.setCanDrawOverlays(false);

        // ring returns null because no overlay was stored, and the refused attempt also turns the
        // ShowNumberLookup option off.
        assertNull(ring());
        assertFalse(prefs.getBoolean("ShowNumberLookup", true));

        // Granted and switched back on in the same process, the next call shows the overlay.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The idle broadcast above ends the first call, so the next ring counts as a new incoming
        // call.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("ShowNumberLookup", true).commit();
        assertTrue(ring().isAttachedToWindow());
    }

    @Test
    public void nothingStartsWhenTheOptionIsOffOrTheUserIsLoggedOff() {
        prefs.edit().putBoolean("ShowNumberLookup", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4722334455");
        // getNextStartedActivity returns null when nothing was started, which shows the lookup
        // never began.
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("ShowNumberLookup", true).putBoolean("LoggedOn", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4722334455");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void displayPositionGivesTheWindowGravity() {
        String[] positions = {"top", "middle", "bottom"};
        int[] gravities = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
        for (int i = 0; i < positions.length; i++) {
            // The stored value is see_who_is_calling.screen_position_ plus top, middle or bottom,
            // and these map to Gravity.TOP, CENTER_VERTICAL and BOTTOM.
            prefs.edit().putString("NumberLookupDisplayPosition", "see_who_is_calling.screen_position_" + positions[i]).commit();
            NumberLookupLayout overlay = ring();
            assertEquals(gravities[i], ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
            // Hanging up removes this overlay, so the next ring builds a new one that reads the
            // new position.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        }
    }

    @Test
    public void answeringShowsAndEnablesTheTransferButton() {
        NumberLookupLayout overlay = ring();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        assertEquals(View.VISIBLE, overlay.btnTransfer.getVisibility());
        assertTrue(overlay.btnTransfer.isEnabled());
        assertTrue(prefs.getBoolean("hasTransferableCall", false));
    }

    @Test
    public void answeringOpensTheOverlayWithTheTransferButtonWhenNoneIsShown() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4722334455");
        // Takes the started intent without launching it, so no overlay exists when the call is
        // answered.
        shadowOf(app).getNextStartedActivity();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        // The answer starts the lookup activity again, and launching that intent gives an overlay
        // whose transfer button is already shown.
        NumberLookupLayout overlay = Calls.launchStartedActivity(app);
        assertEquals(View.VISIBLE, overlay.btnTransfer.getVisibility());
    }

    @Test
    public void answeringRemovesTheOverlayWhenTheTransferButtonIsSwitchedOff() {
        prefs.edit().putBoolean("ShowTransferButtonInNumberLookup", false).commit();
        NumberLookupLayout overlay = ring();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        assertRemoved(overlay);
    }

    @Test
    public void closeSetsTheFlagAndTheAnswerDoesNotBringTheOverlayBack() {
        NumberLookupLayout overlay = ring();
        ((View) overlay.findViewWithTag("close")).performClick();

        // The close stores ClosedNumberLookup, and that flag keeps the later answer from starting
        // the activity or rebuilding the overlay.
        assertTrue(prefs.getBoolean("ClosedNumberLookup", false));
        assertRemoved(overlay);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(NumberLookUpUtil.numberLookupLayout);
    }

    @Test
    public void outgoingCallShowsNothing() {
        // An off-hook with no ring before it is an outgoing call. Because the default passed below
        // is true, the check passes only if hasTransferableCall is stored as false.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean("hasTransferableCall", true));
    }

    @Test
    public void transferOpensTheAppAndSetsTheFlags() {
        NumberLookupLayout overlay = ring();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        overlay.btnTransfer.performClick();

        // The transfer starts com.pelmeria.NativeScriptActivity in this app's own package and
        // leaves hasTransferableCall true.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelmeria.NativeScriptActivity", started.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertTrue(prefs.getBoolean("hasTransferableCall", false));
        assertTrue(prefs.getBoolean("transferButtonPressed", false));
        assertRemoved(overlay);
    }

    @Test
    public void hangUpRemovesTheOverlayAndResetsTheCall() {
        NumberLookupLayout overlay = ring();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertRemoved(overlay);
        // IN_TRANSFERABLE_CALL is a static field, so the hang-up has to reset it together with the
        // stored flag and the stored calling number.
        assertFalse(CallStateListener.IN_TRANSFERABLE_CALL);
        assertFalse(prefs.getBoolean("hasTransferableCall", true));
        assertFalse(prefs.contains("number-lookup-calling-number"));
    }

    /**
     * Every ring here uses +4722334455, whose display form 22 33 44 55 the name checks expect.
     */
    private NumberLookupLayout ring() {
        return Calls.ring(app, "+4722334455");
    }

    private void phoneState(String state, String number) {
        Calls.state(app, state, number);
    }

    /**
     * Idles the main looper first, so queued work, including the overlay's removal, has run before
     * the checks.
     */
    private static void assertRemoved(NumberLookupLayout overlay) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NumberLookUpUtil.numberLookupLayout);
        assertFalse(overlay.isAttachedToWindow());
    }
}
