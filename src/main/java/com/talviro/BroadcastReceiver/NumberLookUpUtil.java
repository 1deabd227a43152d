/*
 * Manages at most one overlay window, held in static fields that all callers share, which shows a
 * NumberLookupLayout for a phone number. loadNumberLookUpOverlay checks a guard flag and the
 * overlay permission, builds window parameters with a vertical position read from preferences, and
 * adds the view. removeCallOverlay releases the view, removes it through the window manager stored
 * by the load, and clears the guard so a later load can run.
 */
package com.talviro.BroadcastReceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class NumberLookUpUtil {
    
    protected static NumberLookupLayout numberLookupLayout;
    protected static WindowManager wm;
    /**
     * hasNumberLookupLayout is the re-entry guard for loading; showTransferButton is set by
     * callers before a load and read when the layout is created.
     */
    protected static boolean hasNumberLookupLayout = false, showTransferButton = false;
    
    private final static String TOP = "see_who_is_calling.screen_position_top";
    private final static String MIDDLE = "see_who_is_calling.screen_position_middle";
    private final static String BOTTOM = "see_who_is_calling.screen_position_bottom";

    private static final String TAG = NumberLookUpUtil.class.getSimpleName();

    public static void loadNumberLookUpOverlay(
            String overlayNumber, String accessToken, Context context) {
        Log.d(TAG, "loadNumberLookUpOverlay()");
        // The guard is set before any other work, so a second call returns at once while an
        // overlay exists or is being built.
        if (hasNumberLookupLayout) {
            return;
        } else {
            hasNumberLookupLayout = true;
        }

        SharedPreferences preferences = context.getSharedPreferences("prefs.db", Context.MODE_PRIVATE);
        // Without the permission, ShowNumberLookup is turned off so preference checks such as
        // those in CallStateListener stop requesting the overlay. The guard is reset so a later
        // attempt is not blocked.
        if (!Settings.canDrawOverlays(context)) {
            // Disable the option, as the overlay permission is missing.
            preferences.edit().putBoolean("ShowNumberLookup", false).apply();
            hasNumberLookupLayout = false;
            return;
        }

        int layoutType;
        // TYPE_APPLICATION_OVERLAY is required from API 26 on; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ,
                PixelFormat.TRANSPARENT);

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;


        String position = preferences.getString("NumberLookupDisplayPosition", MIDDLE);
        Log.d(TAG, "position = "+position);
        // A stored value matching none of the three keys leaves gravity at its default.
        if (position.equalsIgnoreCase(TOP)) params.gravity = Gravity.TOP;
        else if (position.equalsIgnoreCase(MIDDLE)) params.gravity = Gravity.CENTER_VERTICAL;
        else if (position.equalsIgnoreCase(BOTTOM)) params.gravity = Gravity.BOTTOM;

        numberLookupLayout = new NumberLookupLayout(overlayNumber, accessToken, context);

        // Applying the flag before addView means the button is already enabled when the view first
        // appears.
        if (showTransferButton) showTransferButton();

        wm.addView(numberLookupLayout, params);

    }

    public static void removeCallOverlay() {

        // A non-null layout implies that a load has run and set wm, so the removeView call below
        // has a window manager to use.
        if (numberLookupLayout != null) {
            numberLookupLayout.releaseResources();
            wm.removeView(numberLookupLayout);
            numberLookupLayout = null;
            hasNumberLookupLayout  = false;
        }
    }

    public static void showTransferButton() {
        // Does nothing when no overlay is showing.
        if (numberLookupLayout != null) {
            numberLookupLayout.enableTransferButton();
        }
    }
}
