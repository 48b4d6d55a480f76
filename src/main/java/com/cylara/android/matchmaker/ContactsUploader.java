/*
 * Reads the address book on a worker thread and turns each distinct phone number into a hash. It
 * then hands the result to the UI thread, which clears the manager's pending login fields. From
 * there it either reports failure or sends the updated user to the registrations endpoint.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Contacts login (type 3), run in the background once the caller has set the manager's
 * loginActivity and loginListener. Each phone number in the address book is formatted and hashed
 * into the user's contact_ids, then the user is PUT through LoginTask on the UI thread.
 */
final class ContactsUploader implements Runnable {
    final SocialLoginManager manager;

    ContactsUploader(SocialLoginManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Captured before any work, so the UI runnable still has them after the manager fields are
        // cleared.
        final Activity activity = manager.loginActivity;
        final LoginListener listener = manager.loginListener;
        // For example, "123 456" and "123-456" both become "123456" and yield one entry.
        final ArrayList<Integer> contactIds = new ArrayList<Integer>();
        boolean read = false;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = ApiClient.formatPhoneNumber(cursor.getString(0));
                // The same hash of the formatted number is what a user's hashed_mobile matches.
                if (number != null && number.length() > 0 && !contactIds.contains(number.hashCode()))
                    contactIds.add(number.hashCode());
            }
            // Set only when the whole query ran; after a failure midway, any partial ids are not
            // sent.
            read = true;
        } catch (Exception e) {
            // Without READ_CONTACTS the query throws a SecurityException.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        final boolean success = read;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a later login can start whatever the outcome here.
                manager.loginActivity = null;
                manager.loginListener = null;
                // Without a stored user there is nothing to attach the ids to, so this also
                // reports contacts as unavailable.
                if (!success || MyApplication.instance.prefs.user == null) {
                    listener.setLoading(false);
                    listener.onLoginResult(false, activity.getString(R.string.ContactsUnavailable), 'c');
                    return;
                }
                User user = MyApplication.instance.prefs.user;
                user.contactIds = contactIds;
                try {
                    SocialLoginManager.send(activity, listener, "PUT", "api/v1/registrations.json",
                            SocialLoginManager.json("user", user.toJson(true)), true, 'c');
                } catch (Exception e) {
                    listener.setLoading(false);
                    listener.onLoginResult(false, e.toString(), 'c');
                }
            }
        });
    }
}
