/*
 * Shows an incoming caller's name in an inflated overlay layout and handles its Transfer and Close
 * buttons. The constructor parses the number, reads preferences and, after a short delay, loads
 * the stored OAuth state and asks it for a fresh access token. With a token it first searches
 * device contacts and four cached contact lists kept in preferences, and only on a miss queries
 * the online lookup service with OkHttp. A network callback retries that query when connectivity
 * changes, while a 20-second timer ends the wait. numberLookupState is shared by the HTTP
 * callbacks, the network callback and the timer so that a finished lookup is not restarted.
 */
package com.talviro.BroadcastReceiver;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberLookupLayout extends LinearLayout implements View.OnClickListener {
  private final static String TAG = NumberLookupLayout.class.getSimpleName();
  /**
   * Preferences key holding the serialized AuthState JSON; loadAuthState reads it and
   * storeAuthState rewrites it.
   */
  private static final String AUTH_STATE_JSON = "authStateJson";
  private final Context mContext;
  private final String mCallingNumber;
  /**
   * Base URL from preferences, empty by default; both request URLs append a path to it, so an
   * empty value gives a relative URL that HttpUrl.parse rejects with null and Request.Builder.url
   * rejects with an exception, which is caught and logged.
   */
  private final String tsgServicesUrl;
  private final String mCountryCode;
  private final String mRealPhoneNumber;
  private final String mDisplayPhoneNumber;
  private final SharedPreferences prefs;
  private final String language;

  /**
   * One client is shared by the lookup and usage requests; the 10-second connect and read limits
   * make a stalled request end in onFailure instead of waiting forever.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .connectTimeout(10000, TimeUnit.MILLISECONDS)
    .readTimeout(10000, TimeUnit.MILLISECONDS).build();

  private TextView appHeader;
  private TextView name;
  public Button btnTransfer;
  private TextView transferTooltips;
  private Button btnClose;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * NONE means no lookup is running or the last one failed, INPROGRESS is set by numberLookup, and
   * DONE follows a response or the 20-second timeout; it is written from both the main thread and
   * OkHttp callback threads.
   */
  private NumberLookupState numberLookupState = NumberLookupState.NONE;
  /**
   * Bound to the main looper, so the delayed start, the timeout and name updates from HTTP
   * callbacks all run on the UI thread; releaseResources clears everything posted here.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Starts as the token passed in, but performActionWithFreshTokens replaces it with the token
   * AuthState returns.
   */
  private String mAccessToken;
  private ConnectivityManager connectivityManager;
  private AuthState authState;
  /**
   * Set only when the online lookup returns at least one entry; until then onLost may start
   * another lookup.
   */
  private boolean hasRequestWhitePageSuccessfully = false;

  /**
   * English strings used for every language other than "nb"; a key missing here makes translate
   * return null.
   */
  private final Map<String, String> enTranslations = new HashMap<String, String>(){
    {
      put("global.via", "via");
      put("global.ring", "ringing");
      put("no_network", "Check your phone's internet connection");
      put("searching_for", "Searching for");
      put("waiting_on_network", "Waiting for internet connection");
      put("unknown", "Unknown");
      put("see_who_is_calling.transfer_button", "Transfer");
      put("see_who_is_calling.consult_button", "Consult");
      put("please_login_again", "Session expired. Please open the app to login");
      put("open_app", "Open");
      put("transfer_tooltips", "Answer the call for transfer");
    }
  };

  /**
   * Norwegian strings, used when the "language" preference is "nb", which is also its default.
   */
  private final  Map<String, String> nbTranslations = new HashMap<String, String>(){
    {
      put("global.via", "via");
      put("global.ring", "ringer");
      put("no_network", "Sjekk mobilens dataforbindelse");
      put("searching_for", "Søker etter");
      put("waiting_on_network", "Venter på dataforbindelse");
      put("unknown", "Ukjent");
      put("see_who_is_calling.transfer_button", "Sett over");
      put("see_who_is_calling.consult_button", "Konsulter");
      put("please_login_again", "Sesjonen er utløpt. Vennligst åpne appen for å logge inn");
      put("open_app", "Åpne");
      put("transfer_tooltips", "Svar på anropet for å kunne sette over");
    }
  };

  /**
   * Order matters here: prefs and language must be read before initializeView, because it calls
   * translate, and initializeView must run before updateName, because name is null until then.
   */
  public NumberLookupLayout(String callingNumber, String accessToken, Context context) {
    super(context);
    mAccessToken = accessToken;
    mContext = context;
    mCallingNumber = callingNumber;

    // Element 0 is kept as the country code and element 2 as the number used by every lookup;
    // element 1 is not read here.
    String[] parsedPhoneNumber = PhoneNumbersUtil.parsePhoneNumber(callingNumber);
    mCountryCode = parsedPhoneNumber[0];
    mRealPhoneNumber = parsedPhoneNumber[2];

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is found by name at runtime and inflated into this view, so findViewWithTag in
    // initializeView can reach its children.
    inflater.inflate(
      this.getResources().getIdentifier("view_number_lookup", "layout", context.getPackageName()),
      this
    );

    prefs = context.getSharedPreferences("prefs.db", Context.MODE_PRIVATE);
    language = prefs.getString("language", "nb");
    tsgServicesUrl = prefs.getString("tsgServicesUrl", "");

    connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    initializeView();

    mDisplayPhoneNumber = PhoneNumbersUtil.formatNumberForDisplay(mRealPhoneNumber, mCountryCode);
    // A number that cannot be formatted for display shows "Unknown ringing" and never starts a
    // lookup.
    if(mDisplayPhoneNumber == null) {
      updateName(translate("unknown"));
    } else {
      updateName(mDisplayPhoneNumber);
      loadPhoneNumberInfo();
    }
  }

  /**
   * Called from outside this class: shows the transfer button, hides the tooltip, paints the
   * button green and enables it.
   */
  public void enableTransferButton() {
    btnTransfer.setVisibility(View.VISIBLE);
    transferTooltips.setVisibility(View.INVISIBLE);
    btnTransfer.setTextColor(Color.BLACK);
    btnTransfer.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#78D54A")));
    btnTransfer.setEnabled(true);
  }

  /**
   * Returns the stored state, or a new empty AuthState when none is stored or the JSON fails to
   * parse, so callers always get a non-null object.
   */
  private AuthState loadAuthState() {
    String authStateJson = prefs.getString(AUTH_STATE_JSON, null);

    if (authStateJson != null) {
      try {
        return AuthState.jsonDeserialize(authStateJson);
      } catch (Exception e) {
        Log.e(TAG, "Failed to parse authStateJson.", e);
      }
    }

    return new AuthState();
  }

  /**
   * Persists the whole AuthState, so a refreshed token is reused the next time the overlay is
   * built.
   */
  private void storeAuthState() {
    prefs.edit()
      .putString(AUTH_STATE_JSON, authState.jsonSerializeString())
      .apply();
  }

  /**
   * Runs 100 ms later on the main thread; any exception from loading the state or requesting
   * tokens is logged instead of being thrown.
   */
  private void loadPhoneNumberInfo() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mRealPhoneNumber != null && mRealPhoneNumber.length() > 0) {
          try {
            authState = loadAuthState();
            performActionWithFreshTokens();
          } catch (Exception e) {
            Log.e(TAG, "Failed to lookup number.", e);
          }
        }
      }
    }, 100);
  }

  /**
   * After a failed refresh the name line asks the user to log in and the transfer button reads
   * "Open"; its id is unchanged, so onClick still opens the app.
   */
  private void updateViewWhenFailedRefresh() {
    name.setText(translate("please_login_again"));
    btnTransfer.setText(translate("open_app"));
    btnTransfer.setVisibility(View.VISIBLE);
  }

  /**
   * Lets any browser handle authorization, uses AppAuth's default HTTP connections and keeps the
   * issuer HTTPS check on.
   */
  private AppAuthConfiguration createAppAuthConfiguration() {
    return new AppAuthConfiguration.Builder()
      .setBrowserMatcher(AnyBrowserMatcher.INSTANCE)
      .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
      .setSkipIssuerHttpsCheck(false)
      .build();
  }

  /**
   * The service is created for each call and disposed first thing in the callback. The previous
   * access token is captured before the request so the callback can tell whether AuthState
   * refreshed it. On success the token is stored in mAccessToken, local sources are searched, and
   * only on a miss does the online lookup start with its timeout and network callback; the usage
   * report is sent in every success case.
   */
  private void performActionWithFreshTokens() {
    AuthorizationService authService = new AuthorizationService(mContext, createAppAuthConfiguration());

    final String currentToken = (authState.getLastTokenResponse() != null) ? authState.getLastTokenResponse().accessToken : null;
    authState.performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
      @Override
      public void execute(String accessToken, String idToken, AuthorizationException exception) {
        authService.dispose();
        // A missing token is only logged here; the exception check below decides whether the login
        // prompt is shown.
        if (accessToken == null) {
          Log.e(TAG, "Access token was not received", exception);

        } else if (currentToken != null && !currentToken.equals(accessToken)) {
          Log.d(TAG, "Access token was automatically refreshed");
          storeAuthState();
        }

        // If the token is null but there is no exception, the else path runs with a null
        // mAccessToken, and both lookupOnline and updateApplicationUsage then do nothing.
        if (exception != null) {
          Log.e(TAG, "Failed to get fresh tokens!", exception);
          updateViewWhenFailedRefresh();
        } else {
          mAccessToken = accessToken;

          // A local miss has already set "Unknown ringing"; the status text below replaces it
          // while the online query runs.
          if (!lookupFromCachedContacts(mRealPhoneNumber)) {
            // The status depends on the active network: when connected or connecting it reads
            // "Searching for" plus the display number, otherwise "Waiting for internet
            // connection".
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
              name.setText(translate("searching_for") + " " + mDisplayPhoneNumber);
            } else {
              name.setText(translate("waiting_on_network"));
            }

            Log.d(TAG, "performActionWithFreshTokens: start lookup number:" + mRealPhoneNumber);
            numberLookup();
            // After 20 seconds a lookup that has not finished is marked DONE and "no network" is
            // shown, which also stops onAvailable from retrying; the network callback is removed
            // either way.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (numberLookupState != NumberLookupState.DONE) {
                  numberLookupState = NumberLookupState.DONE;
                  name.setText(translate("no_network"));
                }

                unregisterNetworkCallback();
              }
            }, 20000);
            // Registered after the first lookup has set INPROGRESS, so an immediate onAvailable
            // does not start a second request.
            registerCallback();
          }
          updateApplicationUsage();
        }
      }
    });
  }

  /**
   * Child views are found by tag. The transfer button gets a fixed id that onClick compares
   * against, so any other clicked view, such as the close button, is handled as a close.
   */
  private void initializeView() {
    appHeader = findViewWithTag("appHeader");
    name = findViewWithTag("name");
    btnTransfer = findViewWithTag("transfer");
    transferTooltips = findViewWithTag("transferTooltips");
    btnClose = findViewWithTag("close");

    // Both fonts are loaded from the app's assets; a missing file makes createFromAsset throw
    // during construction.
    final Typeface bookFont = Typeface.createFromAsset(getResources().getAssets(), "app/fonts/CircularPro-Book.otf");
    final Typeface boldFont = Typeface.createFromAsset(getResources().getAssets(), "app/fonts/CircularPro-Bold.otf");

    appHeader.setTypeface(bookFont);
    name.setTypeface(boldFont);
    btnTransfer.setTypeface(boldFont);
    transferTooltips.setTypeface(bookFont);
    btnClose.setTypeface(bookFont);
    btnTransfer.setText(translate("see_who_is_calling.transfer_button"));

    btnTransfer.setId(133206020);

    btnTransfer.setOnClickListener(this);
    btnClose.setOnClickListener(this);

    transferTooltips.setText(translate("transfer_tooltips"));
  }

  @Override
  public void onClick(View view) {
    // Transfer opens the app's activity by class name. FLAG_ACTIVITY_NEW_TASK is needed when
    // mContext is not an Activity, and CLEAR_TOP reuses an existing instance. Transfer then sets
    // two flags in preferences, while close sets only ClosedNumberLookup.
    int buttonId = view.getId();

    SharedPreferences.Editor editor = prefs.edit();
    if (buttonId == 133206020) {
      Intent intent = new Intent();
      intent.setClassName(mContext.getPackageName(), "com.pelmeria.NativeScriptActivity");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      mContext.startActivity(intent);

      editor.putBoolean("hasTransferableCall", true);
      editor.putBoolean("transferButtonPressed", true);
    } else {
      editor.putBoolean("ClosedNumberLookup", true);
    }

    editor.apply();
    // Pending callbacks and handler tasks are released before the overlay is removed, so none of
    // them touch the view afterwards.
    releaseResources();
    NumberLookUpUtil.removeCallOverlay();
  }

  /**
   * Public so the owner can call it too; removing all handler messages also cancels the 20-second
   * timeout and any queued name update.
   */
  public void releaseResources() {
    unregisterNetworkCallback();
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Reports usage only when the user id, app version and token are all present. It sends a PUT to
   * the usages path ending in the user id, with clientVersion and operatingSystem ("Android-" plus
   * the release string) as query parameters. The request runs asynchronously, and its result is
   * only logged.
   */
  private void updateApplicationUsage() {
    String userId = getUserId();
    String clientVersion = getAppVersion();

    if (userId != null && clientVersion != null && mAccessToken != null) {
      String url = tsgServicesUrl + "/appstatistics/v1/applications/mobile/usages/" + userId;
      try {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
          HttpUrl.Builder builder = httpUrl.newBuilder();
          builder.addQueryParameter("clientVersion", clientVersion);
          builder.addQueryParameter("operatingSystem", "Android-" + Build.VERSION.RELEASE);

          Request.Builder requestBuilder = new Request.Builder()
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + mAccessToken)
            .url(builder.build())
            .put(RequestBody.create(null, new byte[0]));

          updateCustomHeaders(requestBuilder);

          client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              Log.e(TAG, "Update application usage request failed: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
              if (response.isSuccessful()) {
                Log.d(TAG, "Application usage updated");
              } else {
                Log.d(TAG, "Application usage update failed, response code: " + response.code());
              }
              response.close();
            }
          });
        }
      } catch (Exception e) {
        Log.e(TAG, "Updating application usage failed: ", e);
      }
    }
  }

  /**
   * Reads a JSON array of objects with "key" and "value" from preferences and sets each one as a
   * header. header() replaces a header of the same name, so an entry can override a default set
   * earlier. Entries missing either field are skipped. A parse error stops the loop, but headers
   * already added stay.
   */
  private void updateCustomHeaders(Request.Builder requestBuilder) {
    String prefString = prefs.getString("customHeaders", "[]");
    try {
      JSONArray customHeaders = new JSONArray(prefString);
      for (int i = 0; i < customHeaders.length(); ++i) {
        JSONObject header = customHeaders.getJSONObject(i);
        if (header.has("key") && header.has("value")) {
          requestBuilder.header(header.getString("key"), header.getString("value"));
        }
      }
    } catch (Exception e) {
      Log.v(TAG, String.format("updateCustomHeaders Exception: %s", e.getMessage()));
    }
  }

  /**
   * SelectedUser must be a JSON object with "uid"; the empty default fails to parse and yields
   * null, which skips the usage report.
   */
  private String getUserId() {
    try {
      String selectedUser = prefs.getString("SelectedUser", "");
      JSONObject userJson = new JSONObject(selectedUser);
      return userJson.getString("uid");
    } catch (Exception e) {
      Log.e(TAG, "Failed to get user id from local settings", e);
      return null;
    }
  }

  /**
   * Returns versionName and versionCode joined by "-", or null if the package info cannot be read.
   */
  private String getAppVersion() {
    try {
      PackageManager manager = mContext.getPackageManager();
      PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
      return info.versionName + "-" + info.versionCode;
    } catch(Exception e) {
      Log.e(TAG, "Getting app version failed", e);
    }
    return null;
  }

  /**
   * Marks the lookup INPROGRESS before sending, so onAvailable will not start a parallel request.
   * A permissive thread policy is set on the calling thread before the request is queued.
   */
  public void numberLookup() {
    numberLookupState = NumberLookupState.INPROGRESS;
    StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(threadPolicy);

    lookupOnline();
  }

  /**
   * Needs a token and a non-empty number. Sends a GET to the number lookup path with a groupId
   * header from preferences, which defaults to empty. The callbacks run on OkHttp threads, so the
   * text is changed through updateNameAndAddress, which posts to the main handler.
   */
  private void lookupOnline() {
    if (mAccessToken != null && mRealPhoneNumber != null && mRealPhoneNumber.length() != 0) {
      String url = tsgServicesUrl + "/numberlookup/v1/query/" + mRealPhoneNumber;
      String groupId = prefs.getString("groupId", "");

      try {
        Request request = new Request.Builder()
          .header("Accept", "application/json")
          .header("Content-Type", "application/json")
          .header("groupId", groupId)
          .header("Authorization", "Bearer " + mAccessToken)
          .url(url)
          .build();

        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            // A failure resets the state to NONE unless the timeout already set DONE, so a later
            // onAvailable can try again.
            if (numberLookupState != NumberLookupState.DONE) {
              numberLookupState = NumberLookupState.NONE;
            }
            Log.v(TAG, String.format("Lookup request exception: %s", e.getMessage()));
          }

          @Override
          public void onResponse(Call call, Response response) {
            try {
              // Only the first entry is shown. An empty "entries" array shows "Unknown", and a
              // body without "entries" leaves the text unchanged; string() reads the body fully
              // and closes it.
              if (response.isSuccessful()) {
                numberLookupState = NumberLookupState.DONE;
                String responseData = response.body().string();
                JSONObject json = new JSONObject(responseData);
                if (json.has("entries")) {
                  JSONArray entries = json.getJSONArray("entries");
                  if (entries.length() > 0) {
                    JSONObject result = entries.getJSONObject(0);
                    updateNameAndAddress(getName(result), getAddress(result));
                    hasRequestWhitePageSuccessfully = true;
                  } else {
                    updateNameAndAddress(translate("unknown"), null);
                  }
                }
              } else {
                // Any non-2xx status shows "Unknown" and ends the lookup.
                updateNameAndAddress(translate("unknown"), null);
                numberLookupState = NumberLookupState.DONE;
                response.close();
              }
            } catch (Exception e) {
              // A read or parse failure resets the state to NONE even after the DONE set above, so
              // a later network event can retry.
              numberLookupState = NumberLookupState.NONE;
              updateNameAndAddress(translate("no_network"), null);

              Log.v(TAG, String.format("Exception: %s", e.getMessage()));
            }
          }
        });
      } catch (Exception e) {
        Log.v(TAG, String.format("Exception: %s", e.getMessage()));
      }
    }
  }

  /**
   * Converts the number to E.164 with the parsed country code, then checks device contacts and
   * then the four caches in the order listed; the first match wins and its "name" is shown. A miss
   * shows "Unknown" and returns false. An exception in the cache loop skips the remaining caches.
   * A null or empty number returns false without changing the text.
   */
  private boolean lookupFromCachedContacts(String phoneNumber) {
    if (phoneNumber != null && phoneNumber.length() != 0) {
      String internationalPhoneNumber = PhoneNumbersUtil.formatNumberToE164(phoneNumber, mCountryCode);

      try {
        if(lookupLocalPhoneContacts(internationalPhoneNumber)){
          return true;
        }
      } catch(Exception e) {
        Log.v(TAG, String.format("lookupLocalPhoneContacts Exception: %s", e.getMessage()));
      }

      try {
        String[] cacheKeys = {"CachePersonalContacts", "CacheContacts", "CacheAutomaticAttendants", "CacheServiceNumbers"};
        for (String cacheKey : cacheKeys) {
          JSONArray cachedContacts = new JSONArray(prefs.getString(cacheKey, "[]"));
          JSONObject contact = lookupFromCachedCompanyContacts(cachedContacts, internationalPhoneNumber, phoneNumber);
          if (contact != null) {
            updateName(contact.getString("name"));
            return true;
          }
        }
      } catch (Exception e) {
        Log.v(TAG, String.format("Exception: %s", e.getMessage()));
      }

      updateName(translate("unknown"));
    }

    return false;
  }

  /**
   * PhoneLookup finds contacts by number, and only the first match's id is used. A second query
   * reads that contact's data rows limited to structured name and postal types, and the loop stops
   * once both kinds have been seen or the rows run out. The method returns true whenever a contact
   * matched, even if it had no name row, in which case the text stays as it was.
   */
  private boolean lookupLocalPhoneContacts(String internationalPhoneNumber) {
    ContentResolver contentResolver = mContext.getContentResolver();
    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(internationalPhoneNumber));
    String projection[] = new String[]{ContactsContract.Contacts._ID};
    try (Cursor contactCursor = contentResolver.query(contactUri, projection, null, null, null)) {
      if (contactCursor == null) {
        return false;
      }

      int contactCursorSize = contactCursor.getCount();
      if (contactCursorSize > 0) {
        boolean hasName = false;
        boolean hasAddress = false;
        contactCursor.moveToFirst();

        final long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
        String[] propertiesProjection = { ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.DATA1, ContactsContract.CommonDataKinds.Phone.DATA2,
          ContactsContract.CommonDataKinds.Phone.DATA3, ContactsContract.CommonDataKinds.Phone.DATA4, ContactsContract.CommonDataKinds.Phone.DATA5, ContactsContract.CommonDataKinds.Phone.DATA6, ContactsContract.CommonDataKinds.Phone.DATA7, ContactsContract.CommonDataKinds.Phone.DATA8, ContactsContract.CommonDataKinds.Phone.DATA9, ContactsContract.CommonDataKinds.Phone.DATA10 };
        String[] args = {String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        try (Cursor propertiesCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, propertiesProjection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?)", args, null)) {
          if (propertiesCursor == null) {
            return false;
          }
          if (propertiesCursor.moveToFirst()) {
            do {
              String propertyType = getColumnValue(propertiesCursor, ContactsContract.Contacts.Data.MIMETYPE);

              if (propertyType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                // Arguments are given, family and middle name, which formatName orders as "given
                // middle family".
                String name = formatName(
                  getColumnValue(propertiesCursor, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME),
                  getColumnValue(propertiesCursor, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME),
                  getColumnValue(propertiesCursor, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
                );
                updateName(name);
                hasName = true;
              } else if (propertyType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                String address = formatAddress(
                  getColumnValue(propertiesCursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET),
                  getColumnValue(propertiesCursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY),
                  getColumnValue(propertiesCursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                );
                hasAddress = true;
              }
            }
            while (propertiesCursor.moveToNext() && !(hasName && hasAddress));
          }
        }
      }

      if (contactCursorSize > 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Turns a null column into an empty string, so the format helpers can concatenate and trim
   * without null checks.
   */
  private String getColumnValue(Cursor cursor, String columnName) {
    String columnValue = cursor.getString(cursor.getColumnIndex(columnName));
    return columnValue == null ? "" : columnValue;
  }

  /**
   * In array order, phoneNumber and fixedNumber are compared with the E.164 form and shortNumber
   * with the raw number; the first contact matching any of them is returned. A JSONException ends
   * the scan and returns null.
   */
  private JSONObject lookupFromCachedCompanyContacts(JSONArray companyContacts, String phoneNumberE164, String phoneNumber) {
    try {
      for (int i = 0; i < companyContacts.length(); i++) {
        JSONObject companyContact = companyContacts.getJSONObject(i);
        if (companyContact.has("phoneNumber") && phoneNumberE164.equals(companyContact.getString("phoneNumber"))) {
          return companyContact;
        }
        if (companyContact.has("fixedNumber") && phoneNumberE164.equals(companyContact.getString("fixedNumber"))) {
          return companyContact;
        }
        if (companyContact.has("shortNumber") && phoneNumber.equals(companyContact.getString("shortNumber"))) {
          return companyContact;
        }
      }
    } catch (JSONException e) {
      Log.v(TAG, String.format("Exception: %s", e.getMessage()));
    }

    return null;
  }

  /**
   * Called from OkHttp threads, so the update is posted to the main looper; a null or empty name
   * is ignored, and the address argument is not used.
   */
  private void updateNameAndAddress(final String newName, final String address) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (newName != null && newName.length() > 0) {
          updateName(newName);
        }
      }
    });
  }

  /**
   * Adds the translated ringing word after the name: "Unknown" becomes "Unknown ringing", and in
   * Norwegian "Ukjent ringer". A null or empty name leaves the text unchanged.
   */
  private void updateName(String newName) {
    if (newName != null && newName.length() > 0) {
      name.setText(newName + " " + translate("global.ring"));
    }
  }

  /**
   * Missing or JSON-null fields become empty strings; any exception yields "", which
   * updateNameAndAddress then ignores.
   */
  private String getName(JSONObject result) {
    try {
      String firstName = hasValidValue(result, "firstName") ? result.getString("firstName") : "";
      String lastName = hasValidValue(result, "lastName") ? result.getString("lastName") : "";

      return formatName(firstName, lastName, "");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Trimming twice drops the spaces around empty parts: given "A", middle "" and last "B" give "A
   * B", and all three empty give "".
   */
  private String formatName(String firstName, String lastName, String middleName) {
    String first = (firstName + " " + middleName).trim();
    return (first + " " + lastName).trim();
  }

  /**
   * Missing or JSON-null fields become empty strings, and any exception yields "".
   */
  private String getAddress(JSONObject result) {
    try {
      String streetAddress = hasValidValue(result, "streetAddress") ? result.getString("streetAddress") : "";
      String postalCode = hasValidValue(result, "postalCode") ? result.getString("postalCode") : "";
      String postalName = hasValidValue(result, "postalName") ? result.getString("postalName") : "";

      return formatAddress(streetAddress, postalCode, postalName);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Street "X", code "1234" and name "Y" give "X, 1234 Y"; an empty street gives "1234 Y"; empty
   * code and name give "X".
   */
  private String formatAddress(String street, String postalCode, String postalName) {
    String postal = (postalCode + " " + postalName).trim();
    if (street.isEmpty()) {
      return postal;
    }
    if (!postal.isEmpty()) {
      return street + ", " + postal;
    }
    return street;
  }

  /**
   * A key that is present but holds JSON null counts as missing.
   */
  private boolean hasValidValue(JSONObject object, String key) {
    return object.has(key) && !object.isNull(key);
  }

  /**
   * Only "nb" selects Norwegian and every other value selects English; an unknown key returns
   * null.
   */
  private String translate(String key) {
    if (language.equals("nb")) {
      return nbTranslations.get(key);
    } else {
      return enTranslations.get(key);
    }
  }

  /**
   * Watches networks with internet capability over cellular, Wi-Fi or VPN. onAvailable starts a
   * lookup only while the state is NONE. onLost starts one regardless of state when another
   * connected network is still active and no entry has been found yet.
   */
  private void registerCallback() {
    NetworkRequest.Builder builder = new NetworkRequest.Builder();
    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);

    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        super.onAvailable(network);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && (numberLookupState != NumberLookupState.INPROGRESS && numberLookupState != NumberLookupState.DONE)) {
          Log.v(TAG, "registerCallback onAvailable, type = " + info.getType() + " , isConnected = " + info.isConnected());
          numberLookup();
        }
      }

      @Override
      public void onLost(Network network) {
        super.onLost(network);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (!hasRequestWhitePageSuccessfully && info != null && info.isConnected()) {
          Log.v(TAG, "registerCallback onLost, type = " + info.getType() + " , isConnected = " + info.isConnected());
          numberLookup();
        }
      }
    };
    connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
  }

  /**
   * The null check and the reset make repeated calls harmless; an exception from unregistering is
   * logged and the field is still cleared.
   */
  private void unregisterNetworkCallback() {
    if (networkCallback != null) {
      try {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      }
      catch (Exception e) {
        Log.v(TAG, String.format("Exception: %s", e.getMessage()));
      }

      networkCallback = null;
    }
  }
}
