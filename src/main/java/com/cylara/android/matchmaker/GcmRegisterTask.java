/*
 * Fetches a GCM registration id off the UI thread, then, back on the UI thread, copies it into the
 * owning GcmHelper and saves it with the current app version in shared preferences. It then clears
 * the owner's pending-request flag and tells the sync manager the id changed.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;

final class GcmRegisterTask extends AsyncTask<Void, Void, Void> {
    final GcmHelper owner;

    private Context context;
    private String registrationId;

    public GcmRegisterTask(GcmHelper owner, Context context) {
        this.owner = owner;
        this.context = context;
        this.registrationId = null;
    }

    private Void fetchRegistrationId() {
        try {
            registrationId = GcmHelper.gcmInstance.a("YOUR_GCM_SENDER_ID");
        } catch (IOException e) {
            // registration failed; registrationId stays null
        }
        return null;
    }

    // Invoked on async thread
    @Override
    protected Void doInBackground(Void... nothing) {
        return fetchRegistrationId();
    }

    // Invoked on UI thread
    @Override
    protected final void onPostExecute(Void nothing) {
        // Runs even when the fetch failed, so a null id overwrites both owner.registrationId and
        // the stored "registration_id".
        owner.registrationId = registrationId;
        SharedPreferences prefs = GcmHelper.getPrefs(context);
        int appVersion = GcmHelper.getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", owner.registrationId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
        owner.registrationRequested = false;
        // Called last, after the owner field and prefs hold the new id.
        MyApplication.instance.syncManager.onRegistrationIdUpdated();
    }
}
