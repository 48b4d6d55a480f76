package com.cylara.android.matchmaker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on the UI thread. The array form replaces the list and ends the busy state. The object form
 * appends one message.
 */
final class MessageListUpdater
    implements Runnable
{
    final PubNubChatActivity activity;
    private JSONArray jsonArray;
    private JSONObject jsonObject;

    public MessageListUpdater(PubNubChatActivity activity, JSONArray jsonarray)
    {
        this.activity = activity;
        jsonArray = jsonarray;
    }

    public MessageListUpdater(PubNubChatActivity activity, JSONObject jsonobject)
    {
        this.activity = activity;
        jsonObject = jsonobject;
    }

    @Override
    public final void run()
    {
        if(jsonArray != null)
        {
            activity.messages.clear();
            int i = 0;
            do
            {
                if(i >= jsonArray.length())
                    break;
                JSONObject jsonobject = jsonArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if(jsonobject != null)
                {
                    activity.messages.add(jsonobject);
                }
                i++;
            } while(true);
            activity.hideBusy();
        }
        else if(jsonObject != null) {
            activity.messages.add(jsonObject);
        }
        // Drops the oldest entries from the front until at most 50 remain, e.g. 52 entries lose
        // the first two.
        for(; activity.messages.size() > 50; activity.messages.remove(0));
        activity.onMessagesUpdated();
    }
}
