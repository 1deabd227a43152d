/*
 * Helpers that play the host's side of a call for the tests. state builds a phone-state broadcast,
 * sends it and idles the main looper. ring sends a ringing state, then launches the activity the
 * receiver started, and reads the resulting overlay back from NumberLookUpUtil. The other helpers
 * add contact rows, poll for work that finishes off the main thread, and write the sign-in
 * preferences the lookup reads.
 */
package com.talviro.BroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.talviro.ContactRows;

import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.robolectric.Robolectric;

/** The host's and the JavaScript half's part of a call, for the tests and the start example. */
final class Calls {

    /** Robolectric keeps the app's statics between tests. */
    static void reset(Application app) {
        NumberLookUpUtil.numberLookupLayout = null;
        NumberLookUpUtil.hasNumberLookupLayout = false;
        NumberLookUpUtil.showTransferButton = false;
        // The idle broadcast ends any call a previous test left open, so the next test starts with
        // no call.
        state(app, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    static void state(Application app, String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // Only a ringing call carries a number; answer and hang-up broadcasts are sent without the
        // extra.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling lets the broadcast reach the receiver before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the activity the receiver started, as Android would. */
    static NumberLookupLayout launchStartedActivity(Application app) {
        // setup runs the activity through onCreate, which loads the overlay on the application
        // context and finishes.
        Robolectric.buildActivity(NumberLookupActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the lookup opened no overlay, for example without the overlay permission.
        return NumberLookUpUtil.numberLookupLayout;
    }

    static NumberLookupLayout ring(Application app, String number) {
        state(app, TelephonyManager.EXTRA_STATE_RINGING, number);
        return launchStartedActivity(app);
    }

    static String nameOf(NumberLookupLayout overlay) {
        // The caller line is the TextView tagged "name" inside the overlay.
        return ((TextView) overlay.findViewWithTag("name")).getText().toString();
    }

    /** A contact as the user would add it: a name row and a phone row. */
    static void addContact(Application app, long contactId, String givenName, String familyName, String number) {
        // A contact with no family name is shown under the given name alone, so Ola with null
        // gives Ola.
        String displayName = familyName == null ? givenName : givenName + " " + familyName;
        // In the name row DATA1 is the display name, DATA2 the given name and DATA3 the family
        // name. The phone row keeps the number in DATA1 exactly as typed.
        ContactRows.insert(app, contactId, displayName, null, StructuredName.CONTENT_ITEM_TYPE, displayName, givenName, familyName);
        ContactRows.insert(app, contactId, displayName, null, Phone.CONTENT_ITEM_TYPE, number);
    }

    /** OkHttp answers on its own threads and posts to the main looper. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times 20 ms, about five seconds, and returns without failing if the
        // condition never holds, so callers assert afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the app holds after the user signs in: a token response with an unexpired access token. */
    static void signIn(SharedPreferences.Editor prefs, String servicesUrl, String accessToken) {
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse(servicesUrl + "/auth"), Uri.parse(servicesUrl + "/token"));
        AuthorizationRequest request = new AuthorizationRequest.Builder(config, "mobile-client",
                ResponseTypeValues.CODE, Uri.parse("com.zenvidex.mobileclient.activity:/oauth2redirect")).build();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).setAuthorizationCode("code").build();
        // The access token expires 3600 seconds after this response is built, so it is still
        // unexpired when the lookup reads it during a test.
        TokenResponse token = new TokenResponse.Builder(response.createTokenExchangeRequest())
                .setTokenType(TokenResponse.TOKEN_TYPE_BEARER)
                .setAccessToken(accessToken)
                .setAccessTokenExpiresIn(3600L)
                .build();
        // Writes but does not commit, so the caller can add its own keys and commit once. The
        // SelectedUser uid and groupId come back in requests as the user id and the groupId
        // header.
        prefs.putString("tsgServicesUrl", servicesUrl)
                .putString("authStateJson", new AuthState(response, token, null).jsonSerializeString())
                .putString("SelectedUser", "{\"uid\":\"user-1\"}")
                .putString("groupId", "group-1");
    }
}
