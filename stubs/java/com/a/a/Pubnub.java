// Stand-in for the PubNub client (the type of PubNubQueue.pubnub). The hosted service can't be had,
// so messages go through the backend stand-in at the base URL given to the constructor:
// pubnub/publish, pubnub/history, pubnub/subscribe (polled) and pubnub/push. One background thread
// owned by the client runs every request and delivers every callback.
package com.a.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class Pubnub {
    /** Pause between two polls of a subscribed channel. */
    private static final long POLL_MS = 1000;

    private final String baseUrl;
    private final String uuid;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "pubnub");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final HashMap<String, Subscription> subscriptions = new HashMap<>();

    /**
     * @param baseUrl the backend's base URL, ending in "/"
     * @param uuid this client's id, sent with every request
     */
    public Pubnub(String baseUrl, String uuid) {
        // Unlike the real client, which is built from publish and subscribe keys, this one takes
        // no keys, and channel names go into the URL path as given.
        this.baseUrl = baseUrl;
        this.uuid = uuid;
    }

    /** publish: success gets [1,"Sent","timetoken"]. */
    public void a(final String channel, final JSONObject message, final f callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = request("POST", "publish", channel, "", message.toString());
                } catch (Exception e) {
                    callback.a(channel, new s(e.toString()));
                    return;
                }
                // A reply without a timetoken field yields "0" here through optLong, where the
                // real client always reports the timetoken the server assigned.
                callback.d(channel, new JSONArray().put(1).put("Sent").put(String.valueOf(response.optLong("timetoken"))));
            }
        });
    }

    /**
     * subscribe: polls the channel; connect is reported after the first poll, then each new
     * message goes to d as a JSONObject. A failure is reported once, and reconnect when polls work again.
     */
    public void a(String channel, f callback) throws t {
        Subscription subscription = new Subscription(channel, callback);
        synchronized (subscriptions) {
            Subscription old = subscriptions.put(channel, subscription);
            if (old != null)
                old.future.cancel(false);
            // The real client keeps a long-poll request open until a message arrives; this stub
            // instead asks again after a fixed one-second pause, so a published message can reach
            // d up to a poll late.
            subscription.future = worker.scheduleWithFixedDelay(subscription, 0, POLL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** unsubscribe: stops polling and reports disconnect. */
    public void a(final String channel) {
        final Subscription subscription;
        synchronized (subscriptions) {
            subscription = subscriptions.remove(channel);
        }
        if (subscription == null)
            return;
        subscription.future.cancel(false);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                subscription.callback.c(channel, new JSONArray().put(0).put("Unsubscribed").put(String.valueOf(subscription.since)));
            }
        });
    }

    /**
     * history: the channel's last count messages, oldest first, as [[entries], start, end]; each
     * entry is {"message":..,"timetoken":..} when includeTimetoken is set, else the message alone.
     */
    public void a(final String channel, final boolean includeTimetoken, final int count, final f callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray entries;
                try {
                    entries = request("GET", "history", channel, "count=" + count + "&", null).optJSONArray("messages");
                } catch (Exception e) {
                    callback.a(channel, new s(e.toString()));
                    return;
                }
                if (entries == null)
                    entries = new JSONArray();
                JSONArray result = new JSONArray();
                for (int k = 0; k < entries.length(); k++) {
                    JSONObject entry = entries.optJSONObject(k);
                    result.put(includeTimetoken ? entry : entry.opt("message"));
                }
                long start = entries.length() > 0 ? entries.optJSONObject(0).optLong("timetoken") : 0;
                long end = entries.length() > 0 ? entries.optJSONObject(entries.length() - 1).optLong("timetoken") : 0;
                callback.d(channel, new JSONArray().put(result).put(start).put(end));
            }
        });
    }

    /** enablePushNotificationsOnChannel. */
    public void b(String channel, String gcmRegistrationId, f callback) {
        push(channel, gcmRegistrationId, true, callback);
    }

    /** disablePushNotificationsOnChannel. */
    public void a(String channel, String gcmRegistrationId, f callback) {
        push(channel, gcmRegistrationId, false, callback);
    }

    private void push(final String channel, final String device, final boolean enabled, final f callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", "push", channel, "", new JSONObject().put("device", device).put("enabled", enabled).toString());
                } catch (Exception e) {
                    callback.a(channel, new s(e.toString()));
                    return;
                }
                callback.d(channel, new JSONArray().put(1).put("Modified Channels"));
            }
        });
    }

    /** Sends one request to base URL + "pubnub/{kind}/{channel}.json?{query}uuid=..". */
    private JSONObject request(String method, String kind, String channel, String query, String body)
            throws IOException, JSONException {
        URL url = new URL(baseUrl + "pubnub/" + kind + "/" + encode(channel) + ".json?" + query + "uuid=" + encode(uuid));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestMethod(method);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = con.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = con.getResponseCode();
            String text = read(code >= 400 ? con.getErrorStream() : con.getInputStream());
            if (code >= 400)
                throw new IOException("HTTP " + code + ": " + text);
            return text.length() > 0 ? new JSONObject(text) : new JSONObject();
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            bytes.write(buf, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(String.valueOf(s), "UTF-8").replace("+", "%20");
    }

    /** One subscribed channel: polls for messages after the last timetoken seen. */
    private final class Subscription implements Runnable {
        final String channel;
        final f callback;
        ScheduledFuture<?> future;
        long since = 0;
        private boolean connected = false;
        private boolean failing = false;

        Subscription(String channel, f callback) {
            this.channel = channel;
            this.callback = callback;
        }

        @Override
        public void run() {
            JSONObject response;
            try {
                response = request("GET", "subscribe", channel, "since=" + since + "&", null);
            } catch (Exception e) {
                if (!failing)
                    callback.a(channel, new s(e.toString()));
                failing = true;
                return;
            }
            try {
                // The first poll only learns the current timetoken; its messages are history.
                JSONArray messages = response.optJSONArray("messages");
                long last = response.optLong("timetoken", since);
                for (int k = 0; messages != null && k < messages.length(); k++) {
                    JSONObject entry = messages.optJSONObject(k);
                    if (entry == null)
                        continue;
                    JSONObject message = entry.optJSONObject("message");
                    if (message != null && entry.has("timetoken"))
                        last = Math.max(last, entry.optLong("timetoken"));
                    else
                        message = entry;
                    if (connected)
                        callback.d(channel, message);
                }
                since = Math.max(since, last);
                Object status = new JSONArray().put(1).put(connected ? "Subscribe reconnected" : "Subscribe connected").put(String.valueOf(since));
                if (!connected)
                    callback.a(channel, status);
                else if (failing)
                    callback.b(channel, status);
                connected = true;
                failing = false;
            } catch (RuntimeException e) {
                // keep polling: an exception here would cancel the schedule
                e.printStackTrace();
            }
        }
    }
}
