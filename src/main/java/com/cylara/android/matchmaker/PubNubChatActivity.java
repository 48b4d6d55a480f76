/*
 * Base activity for a chat channel. sendText queues texts under the pendingTexts lock and flushes
 * them only while connected, and subscribeCallback switches connected. subscribeCallback also
 * turns incoming data into MessageListUpdater runs on the UI thread, refetches history on connect
 * and reconnect, and posts a PubNubErrorNotifier on error. Subclasses supply the channel name,
 * push payloads and push setting, and react to list changes in onMessagesUpdated.
 */
package com.cylara.android.matchmaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.a.a.f;
import com.a.a.s;
import com.a.a.t;

public abstract class PubNubChatActivity extends BaseBusyActivity {
    /**
     * Set once the subscribe call is made; sendText checks it to call only once, and onDestroy
     * checks it before releasing the channel.
     */
    protected boolean subscribing = false;
    /**
     * Guarded by the pendingTexts lock, like the queue.
     */
    protected boolean connected = false;
    /**
     * Changed by MessageListUpdater runs on the UI thread and cut to at most 50 after each.
     */
    protected ArrayList<JSONObject> messages = new ArrayList<>();
    protected ArrayList<String> pendingTexts = new ArrayList<>();

    private void ensureConnected() {
	    MyApplication.instance.gcmHelper.ensureRegistered(this);
	    MyApplication.instance.syncManager.connect();
    }

    private void sendPendingTexts() {
	    synchronized (pendingTexts) {
		    // Nothing is sent while disconnected; texts wait in the queue until subscribeCallback
		    // sets connected and flushes.
		    if (connected)
			    while (pendingTexts.size() > 0) {
				    // The text is removed before its JSON is built, so a text whose JSON fails is
				    // dropped and the loop goes on.
				    final String msg = pendingTexts.remove(0);
				    String sender = MyApplication.instance.prefs.user.displayName;
				    try {
					    JSONObject pnb = new JSONObject();
					    pnb.put("sender", sender);
					    pnb.put("uuid", MyApplication.instance.prefs.user.uuid);
					    pnb.put("imageUrl", MyApplication.instance.prefs.user.getAvatarUrl());
					    pnb.put("message", msg);
					    pnb.put("pn_apns", getApnsPayload(sender, msg));
					    pnb.put("pn_gcm", getGcmPayload(sender, msg));
					    // Publishing happens while holding the lock, so texts go out in queue
					    // order.
					    MyApplication.instance.syncManager.pubnub.a(getChannel(), pnb, publishCallback);
				    } catch (JSONException e) {
					    e.printStackTrace();
				    }
			    }
	    }
    }

    protected abstract String getChannel();

    protected abstract JSONObject getApnsPayload(String sender, String msg) throws JSONException;

    protected abstract JSONObject getGcmPayload(String sender, String msg) throws JSONException;

    public final void sendText(final String msg) {
        ensureConnected();
	    final String channel = getChannel();
	    // The subscribe call is made once per activity and only for a non-empty channel; a failure
	    // thrown by it is logged, and subscribing stays true, so sendText does not retry it.
	    if (!subscribing && channel != null && channel.length() > 0) {
            subscribing = true;
            try {
	            MyApplication.instance.syncManager.pubnub.a(channel, subscribeCallback);
            } catch (t e) {
	            ApiClient.logDebug(e.toString());
            }
        }
        // A null or empty msg only flushes the queue.
        if (msg != null && msg.length() > 0)
	        synchronized (pendingTexts) {
		        pendingTexts.add(msg);
	        }
        sendPendingTexts();
    }

    private f publishCallback = new f() {
        @Override
        public void d(String channel, Object message) {
			ApiClient.logDebug("PUBLISH : SUCCESS on channel " + channel + " : " + message.getClass() + " : " + message.toString());
        }

        @Override
        public void a(String channel, s error) {
			ApiClient.logDebug("PUBLISH : ERROR on channel " + channel + " : " + error.toString());
        }
    };

    /**
     * Passed both to the subscribe call in sendText and to the history request in fetchHistory.
     */
    f subscribeCallback = new f() {

        @Override
        public void d(String channel, Object message) {
	        ApiClient.logDebug("SUBSCRIBE : SUCCESS on channel " + channel + " : " + message.getClass() + " : " + message.toString());
			// An array is read at index 0 and replaces the whole list; an object is appended.
			if (message instanceof JSONArray)
				runOnUiThread(new MessageListUpdater(PubNubChatActivity.this, ((JSONArray) message).optJSONArray(0)));
			else if (message instanceof JSONObject) {
				// wrap a single live message like a history entry
				try {
					JSONObject newMsg = new JSONObject();
					newMsg.put("message", message);
					// The timetoken is milliseconds times 10,000, so 1 ms becomes 10,000 units of
					// 100 ns.
					newMsg.put("timetoken", System.currentTimeMillis() * 10000);
					runOnUiThread(new MessageListUpdater(PubNubChatActivity.this, newMsg));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
            // Any delivered message marks the channel connected; the queue is then flushed outside
            // this lock, since sendPendingTexts takes the lock itself.
            synchronized (pendingTexts) {
                connected = true;
	        }
            sendPendingTexts();
        }

        @Override
        public void a(String channel, s error) {
            ApiClient.logDebug("SUBSCRIBE : ERROR on channel " + channel + " : " + error.toString());
            synchronized (pendingTexts) {
                connected = false;
            }
            // The error is shown on the UI thread, which also ends the busy state.
            runOnUiThread(new PubNubErrorNotifier(PubNubChatActivity.this, error.toString()));
        }

        @Override
        public void a(String channel, Object message) {
            ApiClient.logDebug("SUBSCRIBE : CONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
            // Connect and reconnect both reload history, so the list catches up on messages missed
            // meanwhile.
            fetchHistory();
        }

        @Override
        public void b(String channel, Object message) {
            ApiClient.logDebug("SUBSCRIBE : RECONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
            fetchHistory();
        }

        @Override
        public void c(String channel, Object message) {
            ApiClient.logDebug("SUBSCRIBE : DISCONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
            synchronized (pendingTexts) {
                connected = false;
            }
        }
    };
	private f pushCallback = new f() {
		@Override
		public void d(String channel, Object message) {
			ApiClient.logDebug("PUSHENABLE : SUCCESS on channel " + channel + " : " + message.getClass() + " : " + message.toString());
		}

		@Override
		public void a(String channel, s error) {
			ApiClient.logDebug("PUSHENABLE : ERROR on channel " + channel + " : " + error.toString());
		}
	};

    protected abstract boolean isPushEnabled();

    /**
     * Called on the UI thread after the message list has been replaced
     * or a message has been appended.
     */
    protected abstract void onMessagesUpdated();

    /**
     * Repeats the registration and connect steps and reapplies the push setting. The subscribing
     * flag is left as it is.
     */
    protected final void resubscribe() {
        ensureConnected();
	    updatePushState();
    }
	/**
	 * Enables or disables push notifications for the channel.
	 */
	protected final void updatePushState() {
	    // Both branches pass the device token held in gcmHelper.
	    if (isPushEnabled())
			MyApplication.instance.syncManager.pubnub.b(getChannel(), MyApplication.instance.gcmHelper.registrationId, pushCallback);
	    else
		    MyApplication.instance.syncManager.pubnub.a(getChannel(), MyApplication.instance.gcmHelper.registrationId, pushCallback);
	}


    /**
     * Loads the last 50 messages of the channel from the server.
     */
    protected final void fetchHistory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBusy();
                // Results arrive through subscribeCallback, whose array handling replaces the list
                // and hides the busy indicator.
                MyApplication.instance.syncManager.pubnub.a(getChannel(), true, 50, subscribeCallback);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // unsubscribe from the channel
	    final String channel = getChannel();
        // Only a channel this activity subscribed to is released; connected is cleared so queued
        // texts are not sent.
        if (subscribing && channel != null && channel.length() > 0) {
            MyApplication.instance.syncManager.pubnub.a(channel);
            synchronized (pendingTexts) {
                connected = false;
            }
        }
        super.onDestroy();
    }
}
