/*
 * Runnable posted to the UI thread that changes PubNubChatActivity.messages: an array replaces the
 * list and ends the busy state, while a single object is appended. Either way the list is then cut
 * to its newest 50 and the activity is told.
 */
package com.cylara.android.matchmaker;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageListUpdater
    implements Runnable
{
    final PubNubChatActivity activity;
    private JSONArray jsonArray;
    private JSONObject jsonObject;

    public MessageListUpdater(PubNubChatActivity activity, JSONArray jsonArray)
    {
        this.activity = activity;
        this.jsonArray = jsonArray;
    }

    public MessageListUpdater(PubNubChatActivity activity, JSONObject jsonObject)
    {
        this.activity = activity;
        this.jsonObject = jsonObject;
    }

    @Override
    public final void run()
    {
        // If both fields are null, neither branch runs, and only the trim and the notification
        // happen.
        if(jsonArray != null)
        {
            activity.messages.clear();
            int i = 0;
            do
            {
                if(i >= jsonArray.length())
                    break;
                JSONObject entry = jsonArray.optJSONObject(i);
                // Elements that are not objects are skipped.
                if(entry != null)
                {
                    activity.messages.add(entry);
                }
                i++;
            } while(true);
            activity.hideBusy();
        }
        else if(jsonObject != null) {
            activity.messages.add(jsonObject);
        }
        // Removes from the front, keeping the newest: 53 entries lose the first three.
        for(; activity.messages.size() > 50; activity.messages.remove(0));
        activity.onMessagesUpdated();
    }
}
