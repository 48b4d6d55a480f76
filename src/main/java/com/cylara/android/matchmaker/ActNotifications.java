/*
 * Lists the user's notification subscriptions and applies changes made with their switches.
 * onCreate shows the busy view and starts SubscriptionsThread without post data. showSubscriptions
 * attaches a SubscriptionsAdapter built from the activity, and onClick finds a switch's
 * subscription in subscriptions by the switch's tag. A change to any type other than mapchat is
 * posted through SubscriptionsThread. A mapchat change is stored in preferences and then applied
 * to every chat the server returns, from a background task.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class ActNotifications extends BaseActivity implements View.OnClickListener
{
    LayoutInflater inflater;
    /**
     * onClick reads this list by each switch's tag, so it must be filled before any switch can be
     * clicked.
     */
    ArrayList<Subscription> subscriptions;

    /**
     * Builds a new adapter on every call instead of notifying an existing one.
     */
    static void showSubscriptions(ActNotifications notifications)
    {
        ((ListView) notifications.findViewById(R.id.list)).setAdapter(new SubscriptionsAdapter(notifications));
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        setContentView(R.layout.actnotifications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        findViewById(R.id.busy).setVisibility(View.VISIBLE);
        // Passes null post data here, while onClick passes a form string.
        new SubscriptionsThread(this, MyApplication.instance.prefs.getAuthHeader(), null).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AnalyticsTracker.setCustomDimension(this, null);
    }

    @Override
    public void onClick(View view)
    {
        // The tag must be an Integer index into subscriptions; the new switch state is written
        // into the model before any request is made.
        Subscription sub = subscriptions.get((Integer) view.getTag());

        sub.status = ((SwitchCompat) view).isChecked();

        if (!sub.type.equals("mapchat"))
        {
            // For example, switching type "messages" on gives
            // "types[][status]=1&types[][type]=messages".
            String postData = "types[][status]=" + (sub.status ? 1 : 0) + "&types[][type]=" + sub.type;
            findViewById(R.id.busy).setVisibility(View.VISIBLE);
            new SubscriptionsThread(this, MyApplication.instance.prefs.getAuthHeader(), postData).start();
        }
        else
        {
            // The preference is saved first and read back in onPreExecute, so the background work
            // uses the saved value.
            MyApplication.instance.prefs.mapchatPushNotify = sub.status;
            MyApplication.instance.prefs.save(this);
            new AsyncTask<Void, Void, Void>()
            {
                private String authorization;
                private boolean notificationEnabled;

                @Override
                protected final void onPreExecute()
                {
                    // The header and the flag are captured on the UI thread before the work
                    // starts, so doInBackground does not read preferences itself.
                    authorization = MyApplication.instance.prefs.getAuthHeader();
                    notificationEnabled = MyApplication.instance.prefs.mapchatPushNotify;

                    findViewById(R.id.busy).setVisibility(View.VISIBLE);
                }

                @Override
                protected final Void doInBackground(Void... params)
                {
                    HttpURLConnection connection = null;
                    ArrayList<ChatConversation> conversations = null;
                    try
                    {
                        connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v2/my/chats.json");
                        connection.setRequestProperty("Authorization", authorization);

                        int status = connection.getResponseCode();
                        JSONObject json = ApiClient.readJsonResponse(connection);

                        // A status other than 200, or any exception, leaves conversations null, so
                        // no chat is changed.
                        if (status == HttpURLConnection.HTTP_OK) conversations = ChatConversation.fromJsonArray(json.optJSONArray("chats"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Placed after the try so it also runs after a failure; connection may still
                    // be null here.
                    ApiClient.disconnectQuietly(connection);

                    if (conversations != null)
                    {
                        for (ChatConversation conversation : conversations)
                        {
                            // Each chat's channel is first switched locally through chatSync with
                            // the device registration id, then the server is told with a PUT.
                            if (notificationEnabled)
                                MyApplication.instance.syncManager.chatSync.enableNotifications(conversation.channelId, MyApplication.instance.gcmHelper.registrationId);
                            else
                                MyApplication.instance.syncManager.chatSync.disableNotifications(conversation.channelId, MyApplication.instance.gcmHelper.registrationId);

                            connection = null;
                            try
                            {
                                JSONObject chat = new JSONObject();
                                chat.put("notification_enabled", notificationEnabled);

                                JSONObject ppData = new JSONObject();
                                ppData.put("chat", chat);

                                connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v2/my/chats/" + conversation.id + ".json");
                                connection.setRequestProperty("Authorization", authorization);

                                ApiClient.writeJsonRequest(connection, ppData, "PUT");
                                // Reading the response code makes the PUT complete. The code
                                // itself is ignored, and a failure is only printed, so the loop
                                // moves on to the next chat.
                                connection.getResponseCode();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            ApiClient.disconnectQuietly(connection);
                        }
                    }

                    return null;
                }

                @Override
                protected final void onPostExecute(Void result)
                {
                    // Hidden whatever the outcome, because doInBackground catches its own errors.
                    findViewById(R.id.busy).setVisibility(View.GONE);
                }
            }.execute();
        }
    }
}
