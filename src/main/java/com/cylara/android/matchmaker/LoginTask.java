/*
 * Runs one login request to the API on a background thread and hands the outcome to a
 * LoginListener on the UI thread. performRequest fills responseCode, responseBody and user, which
 * onPostExecute reads afterwards. It also passes the login manager's googleToken to the Google
 * auth library and then blanks it. On a 200 or 201 response with a parsed user, onPostExecute
 * swaps the stored user in MyApplication prefs. It unregisters the old uuid and registers the new
 * one with the sync manager when they differ.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.os.AsyncTask;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class LoginTask extends AsyncTask<Void, Void, Void> {
    private JSONObject requestBody;
    private String endpoint;

    private Activity activity;
    private LoginListener listener;
    /**
     * Not used by the request; passed unchanged to every onLoginResult call.
     */
    private char typeChar;
    private String contentType;
    private String authToken;
    private int responseCode;
    private JSONObject responseBody;
    private User user;

    public LoginTask(Activity activity, LoginListener listener, String endpoint, JSONObject requestBody, String authToken, String contentType, char typeChar) {
        this.activity = activity;
        this.listener = listener;
        this.requestBody = requestBody;
        this.authToken = authToken;
        this.endpoint = endpoint;
        this.contentType = contentType;
        this.typeChar = typeChar;
    }

    private Void performRequest() {
        // Reset first, so an exception before a reply leaves responseCode 0, which every later
        // check treats as a failure.
        responseCode = 0;
        user = null;
        responseBody = null;
        HttpURLConnection connection = null;

        try {
            connection = ApiClient.openConnection(ApiClient.getBaseUrl() + endpoint);
            if (authToken != null)
                connection.setRequestProperty("Authorization", authToken);

            ApiClient.writeJsonRequest(connection, requestBody, contentType);
            responseCode = connection.getResponseCode();
            responseBody = ApiClient.readJsonResponse(connection);
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                // A 200 or 201 reply with no "user" object throws here. The catch then replaces
                // responseBody, but responseCode stays 200/201 and user stays null, so
                // onPostExecute reports failure with the default LoginFailed text.
                user = User.fromJson(responseBody.getJSONObject("user"));
                if (responseBody.has("services"))
                    user.services = Service.fromJsonArray(responseBody.getJSONArray("services"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseBody = ApiClient.exceptionToJson(e);
        }

        // Runs after success or exception; connection is still null if openConnection threw.
        ApiClient.disconnectQuietly(connection);

        // hand the stored value to the auth library unless the request succeeded without a user
        if ((responseCode < 200 || responseCode > 299 || user != null) && MyApplication.instance.loginManager.googleToken != null && MyApplication.instance.loginManager.googleToken.length() > 0) {
            try {
                // Failures here are only printed and do not change the login result.
                com.google.android.gms.auth.b.a(activity, MyApplication.instance.loginManager.googleToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Blanked whether or not the token was handed over above.
        MyApplication.instance.loginManager.googleToken = "";
        return null;
    }

    private void reportResult(boolean success, String error, char typeChar) {
        if (activity==null)
            throw new AssertionError("login.act==null");
        // Success passes error unchanged (null from onPostExecute). Failure with an error message
        // uses it, and failure without one falls back to R.string.LoginFailed.
        listener.onLoginResult(success, success || error != null ? error : activity.getString(R.string.LoginFailed), typeChar);
    }

        @Override
        protected final Void doInBackground(Void... nothing) {
            return performRequest();
        }

        @Override
        protected final void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // A finishing activity gets no callback at all, not even setLoading(false).
            if (activity.isFinishing())
                return;
            listener.setLoading(false);
            if( responseCode==HttpURLConnection.HTTP_OK || responseCode==HttpURLConnection.HTTP_CREATED) {
                if (user != null){
                    // Moving from an anonymous user to a non-anonymous one drops the anonymous
                    // backup.
                    if (MyApplication.instance.prefs.user !=null && MyApplication.instance.prefs.user.type.equals("AnonymousUser") && !user.type.equals("AnonymousUser"))
                        MyApplication.instance.prefs.userAnonBackup = null; // delete AnonymousUser auth token

                    boolean userChanged;
                    // A missing previous user counts as uuid null, so any first login with a
                    // non-null uuid marks the user as changed.
                    userChanged = !ApiClient.stringsEqual(MyApplication.instance.prefs.user !=null? MyApplication.instance.prefs.user.uuid:null, user.uuid);

                    // The old user is unregistered before prefs.user is overwritten, because its
                    // uuid is read from there.
                    if (userChanged && MyApplication.instance.prefs.user !=null && MyApplication.instance.prefs.user.uuid != null) {
                        MyApplication.instance.syncManager.unregisterUser(activity, MyApplication.instance.prefs.user.uuid);
                    }

                    MyApplication.instance.prefs.user = user;
                    // Saved before registerUser, so the new user is persisted even if registration
                    // does its own work later.
                    MyApplication.instance.prefs.save(activity);

                    if (userChanged) {
                        MyApplication.instance.syncManager.registerUser(activity, user.uuid);
                    }

                    reportResult(true, null, typeChar);
                } else {
                    // Reached when a 2xx reply had no parsable user.
                    reportResult(false, null, typeChar);
                }
            } else {
                // Covers transport failures (code 0) and every non-200/201 status.
                reportResult(false, ApiClient.buildErrorMessage(activity, responseCode, responseBody), typeChar);
            }
        }
}
