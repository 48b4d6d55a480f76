/*
 * Keeps at most one PubNub client for the app. connect makes it lazily under the current user's
 * uuid, or the device uuid when no user is stored. Connection.disconnect drops it when the user
 * changes, so the next connect builds a fresh one. connect and disconnect lock the same
 * PubNubQueue instance, keeping pubnub and connection in step. ChatSync calls connect before each
 * push call, so a client exists even after a logout.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import com.a.a.Pubnub;
import com.a.a.f;

/**
 * Holds the PubNub client of the logged-in user and the push registration that goes with it. The
 * client talks to the backend at ApiClient.getBaseUrl() under the user's uuid.
 */
public class PubNubQueue {
    /** The client; made by connect() and dropped when the user changes. */
    public Pubnub pubnub;
    /** Set while a client is open. */
    public Connection connection;
    /** Push on/off for chat channels; may be called off the UI thread. */
    public final ChatSync chatSync = new ChatSync();

    /** Ignores the push calls' results. */
    private final f ignored = new f() {
    };

    /** Makes the client for the current user (the device id without one) unless it exists. */
    public synchronized void connect() {
        if (pubnub == null) {
            User user = MyApplication.instance.prefs.user;
            // The base URL is read only here, so a server switch reaches the client only after the
            // client has been dropped and rebuilt.
            pubnub = new Pubnub(ApiClient.getBaseUrl(), user != null ? user.uuid : MyApplication.instance.prefs.deviceUuid);
            connection = new Connection();
        }
    }

    /** Makes sure the device has a push registration id for this user. */
    public void registerPush(Activity activity, String uuid) {
        MyApplication.instance.gcmHelper.ensureRegistered(activity);
    }

    /** A new user logged in: the next connect() makes a client under its uuid. */
    public void registerUser(Activity activity, String uuid) {
        // Dropping first means the old user's client is never reused; the new user's client
        // appears on the next connect.
        unregisterUser(activity, uuid);
        registerPush(activity, uuid);
    }

    /** The user logged out or changed: drops its client. */
    public synchronized void unregisterUser(Activity activity, String uuid) {
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Called once GCM has answered. Chat screens switch push per channel with the id when they
     * connect, so there is nothing to resend here.
     */
    public void onRegistrationIdUpdated() {
    }

    /** The open client; disconnect() drops it. */
    public final class Connection {
        public void disconnect() {
            // Locks the outer instance, the same monitor connect uses, so a disconnect cannot
            // interleave with a client being built.
            synchronized (PubNubQueue.this) {
                pubnub = null;
                connection = null;
            }
        }
    }

    /** Push on/off for a channel with the device's GCM registration id. */
    public final class ChatSync {
        public void enableNotifications(String channelId, String pushId) {
            connect();
            // A null push id, meaning no registration id yet, skips the call.
            if (pushId != null)
                pubnub.b(channelId, pushId, ignored);
        }

        public void disableNotifications(String channelId, String pushId) {
            connect();
            if (pushId != null)
                pubnub.a(channelId, pushId, ignored);
        }
    }
}
