/*
 * Requests reach the backend by two paths. The static methods build a JSON body with json() and
 * hand it straight to LoginTask. The instance sign-in methods first open SignInActivity and only
 * post once onActivityResult receives its token. Between those two calls the instance keeps the
 * host, the listener, the login type and the provider, so the host must forward its result to the
 * same instance. Each request carries a one-letter code ('a', 'e', 'u', 'f', 't', 'g' or 'c');
 * LoginTask gets it, and the listener gets it in onLoginResult on the 'u' failure path.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import signin.SignInActivity;

/**
 * Every login the app offers: anonymous, e-mail, Facebook, Twitter and Google+, the contacts
 * upload, registration updates and service disconnects. Each request goes to the backend through
 * LoginTask, which saves the returned user and reports to the listener.
 */
public class SocialLoginManager {
    /** Request code of the sign-in screen; the host forwards its result to onActivityResult. */
    static final int SIGN_IN_REQUEST = 18;

    /** Host and listener of the login in progress; null when none is running. */
    public Activity loginActivity;
    public LoginListener loginListener;
    /** 1 logs in with a service, 3 connects it to the current user (Find People). */
    public int loginType;
    /** Google token that LoginTask hands to the auth library after the request. */
    public String googleToken = "";
    /** 'f', 't' or 'g' for the sign-in in progress. */
    private char provider;

    /** Builds a JSON object from key, value pairs; a null value leaves its key out. */
    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are read two at a time, with the key at the even index. With an odd count,
            // pairs[i + 1] overruns the array, and so does a non-String key fail its cast. Either
            // exception is caught below, so the object built so far is returned.
            for (int i = 0; i < pairs.length; i += 2)
                json.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Starts LoginTask; LoginTask turns the listener's loading off again. */
    static void send(Activity activity, LoginListener listener, String method, String endpoint, JSONObject body, boolean auth, char type) {
        // With auth false a null header goes to LoginTask instead of the saved one. The
        // registration and session POSTs pass false; the PUT and DELETE calls pass true.
        new LoginTask(activity, listener, endpoint, body, auth ? MyApplication.instance.prefs.getAuthHeader() : null, method, type).execute();
    }

    /**
     * Every static request goes through here. onActivityResult calls send directly, because
     * startSignIn has already turned loading on.
     */
    private static void sendLoading(Activity activity, LoginListener listener, String method, String endpoint, JSONObject body, boolean auth, char type) {
        listener.setLoading(true);
        send(activity, listener, method, endpoint, body, auth, type);
    }

    public static void startAnonymousSession(Activity activity, LoginListener listener) {
        sendLoading(activity, listener, "POST", "api/v1/registrations.json",
                json("user", json("type", "AnonymousUser", "uuid", MyApplication.instance.prefs.deviceUuid)), false, 'a');
    }

    public static void registerWithEmail(Activity activity, LoginListener listener, String email, String password, String name, String photoUrl) {
        // A null name or photoUrl is dropped from the body by json().
        sendLoading(activity, listener, "POST", "api/v1/registrations.json",
                json("user", json("email", email, "password", password, "display_name", name, "profile_picture_url", photoUrl)), false, 'e');
    }

    public static void loginWithEmail(Activity activity, LoginListener listener, String email, String password) {
        sendLoading(activity, listener, "POST", "api/v1/sessions.json",
                json("user", json("email", email, "password", password)), false, 'e');
    }

    /** PUTs prefs.user, contact ids included. */
    public static void updateRegistration(Activity activity, LoginListener listener) {
        User user = MyApplication.instance.prefs.user;
        JSONObject body;
        try {
            // The catch covers a missing user as well as a toJson failure: with prefs.user null,
            // user.contactIds throws NullPointerException. The listener then gets false with code
            // 'u', and loading was never turned on.
            body = json("user", user.toJson(user.contactIds != null));
        } catch (Exception e) {
            listener.onLoginResult(false, e.toString(), 'u');
            return;
        }
        sendLoading(activity, listener, "PUT", "api/v1/registrations.json", body, true, 'u');
    }

    /** Same as updateRegistration. */
    public static void uploadApplyUser(Activity activity, LoginListener listener) {
        updateRegistration(activity, listener);
    }

    private static void disconnectService(Activity activity, LoginListener listener, String type, char typeChar) {
        // For example, type "Contacts" gives "api/v1/registrations/services/Contacts.json", sent
        // with no body and with the saved auth header.
        sendLoading(activity, listener, "DELETE", "api/v1/registrations/services/" + type + ".json", null, true, typeChar);
    }

    public static void disconnectFacebook(Activity activity, LoginListener listener) {
        disconnectService(activity, listener, "SocialAuth::FacebookService", 'f');
    }

    public static void disconnectTwitter(Activity activity, LoginListener listener) {
        disconnectService(activity, listener, "SocialAuth::TwitterService", 't');
    }

    public static void disconnectGooglePlus(Activity activity, LoginListener listener) {
        disconnectService(activity, listener, "SocialAuth::GooglePlusService", 'g');
    }

    public static void disconnectContacts(Activity activity, LoginListener listener) {
        disconnectService(activity, listener, "Contacts", 'c');
    }

    /**
     * Forgets the user and the session: unregisters the PubNub user, clears and saves the prefs.
     * The host stays open either way, so it can show the login page.
     */
    public static void logout(Activity activity, boolean kill) {
        Prefs prefs = MyApplication.instance.prefs;
        // Unregistering needs the uuid, so a user without one is only cleared locally.
        if (prefs.user != null && prefs.user.uuid != null)
            MyApplication.instance.syncManager.unregisterUser(activity, prefs.user.uuid);
        prefs.user = null;
        prefs.userAnonBackup = null;
        // Saving makes the cleared user and anonymous backup persist beyond this process.
        prefs.save(activity);
    }

    /** Stored in the "prefs" file under "show_onboarding". */
    public static void setShowOnboarding(Context context, boolean show) {
        // apply() writes in the background and reports no result.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("show_onboarding", show).apply();
    }

    public void loginWithFacebook(Activity host, LoginListener listener, int type) {
        // Only the Facebook path runs SdkInitializer before the sign-in screen opens.
        SdkInitializer.init(host);
        startSignIn(host, listener, type, 'f', "Facebook");
    }

    public void loginWithTwitter(Activity host, LoginListener listener, int type) {
        startSignIn(host, listener, type, 't', "Twitter");
    }

    public void loginWithGooglePlus(Activity host, LoginListener listener, int type) {
        startSignIn(host, listener, type, 'g', "Google+");
    }

    /** Opens the sign-in screen; its result comes back through onActivityResult. */
    private void startSignIn(Activity host, LoginListener listener, int type, char provider, String providerName) {
        // A new sign-in overwrites these fields, so only the latest host and listener get a
        // result; an earlier one is dropped without loading being turned off.
        loginActivity = host;
        loginListener = listener;
        loginType = type;
        this.provider = provider;
        listener.setLoading(true);
        host.startActivityForResult(new Intent(host, SignInActivity.class).putExtra(SignInActivity.EXTRA_PROVIDER, providerName), SIGN_IN_REQUEST);
    }

    /**
     * Posts the signed-in service to the sessions resource. A connect (type 3) sends the current
     * user's authorization so the service is linked to that user. A cancelled sign-in only turns
     * loading off.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored. So are results that arrive after
        // disconnect() or after a previous result has already been handled.
        if (requestCode != SIGN_IN_REQUEST || loginActivity == null)
            return;
        Activity activity = loginActivity;
        LoginListener listener = loginListener;
        // The fields are cleared before any work, so a repeated delivery returns at the check
        // above. The locals keep the pair for this call.
        loginActivity = null;
        loginListener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.setLoading(false);
            return;
        }
        String token = data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        // Any provider other than 'f' or 't' maps to the Google+ service type.
        String type = provider == 'f' ? "SocialAuth::FacebookService" : provider == 't' ? "SocialAuth::TwitterService" : "SocialAuth::GooglePlusService";
        if (provider == 'g')
            googleToken = token;
        // With loginType 3 and a saved user, the auth header goes out and the service is linked to
        // that user. Otherwise the header is null and the post is a fresh login.
        send(activity, listener, "POST", "api/v1/sessions.json",
                json("service", json("type", type, "remote_id", data.getStringExtra(SignInActivity.EXTRA_REMOTE_ID), "token", token)),
                loginType == 3 && MyApplication.instance.prefs.user != null, provider);
    }

    /** Releases the login in progress. */
    public void disconnect() {
        // After this, onActivityResult ignores the sign-in result, and the listener's loading
        // state is left as it was.
        loginActivity = null;
        loginListener = null;
    }
}
