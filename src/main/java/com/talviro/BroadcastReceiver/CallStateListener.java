package com.talviro.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Tracks the current call state and shows or removes the number lookup overlay.
 * 
 * These call states will be used to determine which buttons are enabled/disabled in the app.
 * 
 * When an incoming call is observed, this class will open the number lookup screen
 * for the calling number.
 * 
 * After answering an incoming/outgoing call, the call state is changed to OFFHOOK.
 * Then, if previously calling state was RINGING we should continue to keep state as inbound, 
 * or do nothing of previously calling state was IDLE (outbound call).
 * 
 */
public class CallStateListener extends BroadcastReceiver {

    private static final String TAG = CallStateListener.class.getSimpleName();
    /**
     * Static so the last state survives between broadcasts; an OFFHOOK that follows RINGING is an
     * answered incoming call, while one that follows IDLE is an outgoing call.
     */
    private static int currentState = TelephonyManager.CALL_STATE_IDLE;

    // Call states
    public static boolean IN_TRANSFERABLE_CALL = false; // Is in a call that is eligible for transfer
    public static boolean IN_CONSULTATION_CALL = false; // Is in a consultation call
    public static boolean IN_CONFERENCE_CALL = false; // Is in a conference
    public static boolean IS_MAIN_NUMBER_CALL = false; // Is in the main number call

    private static final String CALLING_NUMBER_KEY = "number-lookup-calling-number";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(" + intent.getAction() + ")");
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            SharedPreferences sPreferences = context.getSharedPreferences("prefs.db", Context.MODE_PRIVATE);

            if (intent.getExtras() != null) {
                String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

                if (state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // A RINGING broadcast without the incoming number extra changes nothing, not
                    // even currentState.
                    if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                        currentState = TelephonyManager.CALL_STATE_RINGING;

                        String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        Log.d(TAG, "calling phone number = "+incomingNumber);
                        
                        // Drops any overlay left from an earlier call before a new one may be
                        // shown.
                        NumberLookUpUtil.removeCallOverlay();
                        
                        if (sPreferences.getBoolean("ShowNumberLookup", false)
                                && sPreferences.getBoolean("LoggedOn", false)
                                && incomingNumber != null) {
                        	
                            // Clears the closed flag so the OFFHOOK branch acts for this call, and
                            // stores the number so that branch can load the overlay for it later.
                            SharedPreferences.Editor editor = sPreferences.edit();
                            editor.putBoolean("ClosedNumberLookup", false);
                            editor.putString(CALLING_NUMBER_KEY, incomingNumber);
                            editor.apply();
                            try {
                            	// Skips starting the lookup activity while an overlay is already
                            	// on screen.
                            	if(NumberLookUpUtil.numberLookupLayout==null) {
                            		loadNumberLookUpOverlay(context, incomingNumber, false);
                            	}
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }
                } else if (state != null && state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // Only answered incoming calls get transfer handling; outgoing calls skip this
                    // block.
                    if (currentState == TelephonyManager.CALL_STATE_RINGING) {
                        if (sPreferences.getBoolean("ShowNumberLookup", false)
                                && sPreferences.getBoolean("LoggedOn", false)
                                && !sPreferences.getBoolean("ClosedNumberLookup", false)) {

                            // Missing preference counts as true, so the transfer button is shown
                            // by default.
                            if (sPreferences.getBoolean("ShowTransferButtonInNumberLookup", true)) {
                            	if(NumberLookUpUtil.numberLookupLayout==null)
                            		loadNumberLookUpOverlay(context, sPreferences.getString(CALLING_NUMBER_KEY, null), true);
                            	else NumberLookUpUtil.showTransferButton();
                            }
                            else removeOverlay(TelephonyManager.CALL_STATE_RINGING);
                        }
                        IN_TRANSFERABLE_CALL = true;
                    }
                    // Set after the RINGING check above, which needs the previous state.
                    currentState = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (state != null && state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    currentState = TelephonyManager.CALL_STATE_IDLE;
                    removeOverlay(TelephonyManager.CALL_STATE_IDLE);
                    SharedPreferences.Editor editor = sPreferences.edit();
                    editor.remove(CALLING_NUMBER_KEY);
                    editor.apply();
                }
            }
            // Save state in shared preferences
            SharedPreferences.Editor editor = sPreferences.edit();
            // Written on every phone-state broadcast, including ones with no extras or an unknown
            // state.
            editor.putBoolean("hasTransferableCall",IN_TRANSFERABLE_CALL );
            editor.apply();
        }
    }

    /**
     * The flag is set before the activity starts so the overlay it opens can read it.
     */
    private void loadNumberLookUpOverlay(Context context, String number, boolean showTransferButton) {
        Intent numberLookupIntent = new Intent(context, NumberLookupActivity.class);
        numberLookupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        numberLookupIntent.putExtra("lookupNumber", number);
        NumberLookUpUtil.showTransferButton = showTransferButton;
        context.startActivity(numberLookupIntent);
    }

    /**
     * Resets every call flag and closes the overlay; currentState takes the given value.
     */
    private void removeOverlay(int state) {
        currentState = state;
        IN_TRANSFERABLE_CALL = false;
        IN_CONSULTATION_CALL = false;
        IN_CONFERENCE_CALL = false;
        IS_MAIN_NUMBER_CALL = false;

        NumberLookUpUtil.removeCallOverlay();
    }
}
