/*
 * Checks how the overlay finds a caller's name and what it sends to the services server. Each test
 * rings through Calls with a signed-in user holding token-1, the services URL pointing at a
 * ServicesStub, and the contacts provider registered. A name comes from a phone contact, from the
 * cached lists in preferences, or from an online lookup whose request the stub records. Requests
 * are read from the stub's received queue, and names are waited for rather than read at once.
 */
package com.talviro.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.talviro.stubs.ContactsProviderStub;
import com.talviro.stubs.ServicesStub;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class NumberLookupLayoutTest {

    private static final String NUMBER = "+4722334455";

    private Application app;
    private SharedPreferences prefs;
    private ServicesStub service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs.db", 0);
        Calls.reset(app);
        ShadowSettings.setCanDrawOverlays(true);
        // Registered before any ring, so the phone-contact lookups in these tests query
        // ContactsProviderStub.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        service = new ServicesStub(new File("stubs/directory.json"), 0);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("ShowNumberLookup", true).putBoolean("LoggedOn", true);
        Calls.signIn(editor, service.url(), "token-1");
        editor.commit();
    }

    @After
    public void tearDown() {
        // Ending the call removes the overlay before the service stops.
        Calls.state(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        service.stop();
    }

    @Test
    public void onlineLookupNamesTheCaller() throws Exception {
        NumberLookupLayout overlay = ringAndLookUp(NUMBER);

        // Requests are taken in arrival order, and nextRequest drops any with another method, such
        // as the PUT usage report.
        ServicesStub.Received request = nextRequest("GET");
        // The GET carries the E.164 number as its id, and the token and group written by signIn as
        // headers.
        assertEquals(NUMBER, request.id);
        assertEquals("Bearer token-1", request.header("Authorization"));
        assertEquals("group-1", request.header("groupId"));
        assertName(overlay, "Kari Nordmann ringer");
    }

    @Test
    public void noEntriesOrAnErrorStatusGiveUnknown() throws Exception {
        NumberLookupLayout overlay = ringAndLookUp("+4799999999");
        nextRequest("GET");
        // The directory file gives no name for +4799999999, so the overlay shows the
        // unknown-caller text.
        assertName(overlay, "Ukjent ringer");

        Calls.state(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        // Pointing the services URL at a path the stub does not serve gives an error status, and
        // that shows the same unknown text.
        prefs.edit().putString("tsgServicesUrl", service.url() + "/missing").commit();
        overlay = ringAndLookUp(NUMBER);
        nextRequest("GET");
        assertName(overlay, "Ukjent ringer");
    }

    @Test
    public void unreachableServiceShowsNoNetworkWhenTheWatchdogFires() throws Exception {
        service.stop();
        NumberLookupLayout overlay = ringAndLookUp(NUMBER);

        // With the service stopped no answer ever arrives, and the no-network text appears once 20
        // seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Sjekk mobilens dataforbindelse", Calls.nameOf(overlay));
    }

    @Test
    public void networkCallbackRetriesAFailedLookup() throws Exception {
        // Everything up to the last colon is removed, so a URL ending in :40123 gives 40123. The
        // restarted service then listens at the URL already stored in preferences.
        int port = Integer.parseInt(service.url().replaceAll(".*:", ""));
        service.stop();
        NumberLookupLayout overlay = ringAndLookUp(NUMBER);
        // Waits until the first lookup has failed and logged its exception, so the request checked
        // below comes from the retry.
        Calls.waitUntil(() -> !ShadowLog.getLogsForTag("NumberLookupLayout").stream()
                .filter(item -> item.msg.startsWith("Lookup request exception")).findAny().isEmpty());

        service = new ServicesStub(new File("stubs/directory.json"), port);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every registered network callback, and the overlay answers by
        // sending the lookup again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        nextRequest("GET");
        assertName(overlay, "Kari Nordmann ringer");
    }

    @Test
    public void aPhoneContactWinsWithItsStructuredName() throws Exception {
        // The contact is saved in the national form 22 33 44 55 yet still matches the E.164
        // caller, and it wins over a cached personal contact with the same number.
        Calls.addContact(app, 1, "Ola", "Nordmann", "22 33 44 55");
        prefs.edit().putString("CachePersonalContacts", "[{\"name\":\"Cached\",\"phoneNumber\":\"" + NUMBER + "\"}]").commit();

        assertEquals("Ola Nordmann ringer", Calls.nameOf(ringAndLookUp(NUMBER)));
    }

    @Test
    public void cachedListsAreSearchedInOrderByE164AndShortNumber() {
        prefs.edit()
                .putString("CachePersonalContacts", "[{\"name\":\"Other\",\"phoneNumber\":\"+4711111111\"}]")
                .putString("CacheContacts", "[{\"name\":\"Desk\",\"fixedNumber\":\"" + NUMBER + "\"}]")
                .putString("CacheServiceNumbers", "[{\"name\":\"Service\",\"phoneNumber\":\"" + NUMBER + "\"},"
                        + "{\"name\":\"Switchboard\",\"shortNumber\":\"1881\"}]")
                .commit();

        // 22334455 matches Desk's fixedNumber through its E.164 form +4722334455, because
        // CacheContacts is searched before CacheServiceNumbers, which lists the same number. 1881
        // matches only by shortNumber.
        assertEquals("Desk ringer", Calls.nameOf(ringAndLookUp("22334455")));
        Calls.state(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("Switchboard ringer", Calls.nameOf(ringAndLookUp("1881")));
    }

    @Test
    public void withoutAUsableTokenTheOverlayAsksToLogInAgain() {
        // Without authStateJson there is no token, so the overlay asks the user to log in and
        // turns the transfer button into an "Åpne" button.
        prefs.edit().remove("authStateJson").commit();
        NumberLookupLayout overlay = ringAndLookUp(NUMBER);

        assertEquals("Sesjonen er utløpt. Vennligst åpne appen for å logge inn", Calls.nameOf(overlay));
        assertEquals("Åpne", overlay.btnTransfer.getText().toString());
        assertEquals(View.VISIBLE, overlay.btnTransfer.getVisibility());
    }

    @Test
    public void usageIsReportedWithVersionTokenAndCustomHeaders() throws Exception {
        // A header entry without a value, X-Tenant here, is not sent, while the Accept entry is.
        prefs.edit().putString("customHeaders", "[{\"key\":\"Accept\",\"value\":\"application/vnd.usage+json\"},{\"key\":\"X-Tenant\"}]").commit();
        ringAndLookUp(NUMBER);

        ServicesStub.Received usage = nextRequest("PUT");
        assertEquals("user-1", usage.id);
        assertEquals("3.7.4-3191", usage.query.get("clientVersion"));
        assertEquals("Android-" + Build.VERSION.RELEASE, usage.query.get("operatingSystem"));
        assertEquals("Bearer token-1", usage.header("Authorization"));
        assertEquals("application/vnd.usage+json", usage.header("Accept"));
        assertNull(usage.header("X-Tenant"));
    }

    @Test
    public void noUsageReportWithoutASelectedUser() throws Exception {
        // With no SelectedUser stored there is no user id to report under, so only the lookup GET
        // goes out.
        prefs.edit().remove("SelectedUser").commit();
        ringAndLookUp(NUMBER);

        List<String> methods = new ArrayList<>();
        // Collects methods until the queue stays empty for one second.
        for (ServicesStub.Received request; (request = service.received.poll(1, TimeUnit.SECONDS)) != null; ) {
            methods.add(request.method);
        }
        assertEquals(List.of("GET"), methods);
    }

    private NumberLookupLayout ringAndLookUp(String number) {
        NumberLookupLayout overlay = Calls.ring(app, number);
        // Moves the looper clock 100 ms past the overlay's opening, so delayed work due by then
        // runs before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return overlay;
    }

    private ServicesStub.Received nextRequest(String method) throws InterruptedException {
        while (true) {
            ServicesStub.Received request = service.received.poll(5, TimeUnit.SECONDS);
            // Fails when no request arrives within 5 seconds; requests with another method are
            // dropped and the loop polls again.
            assertTrue("no " + method + " request", request != null);
            if (request.method.equals(method)) return request;
        }
    }

    private static void assertName(NumberLookupLayout overlay, String expected) throws InterruptedException {
        // Waits up to about five seconds for the name, then asserts, so a timeout fails with both
        // texts in the message.
        Calls.waitUntil(() -> expected.equals(Calls.nameOf(overlay)));
        assertEquals(expected, Calls.nameOf(overlay));
    }
}
