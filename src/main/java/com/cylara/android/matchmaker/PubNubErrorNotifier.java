package com.cylara.android.matchmaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a subscription error on the UI thread and ends the busy state.
 */
final class PubNubErrorNotifier
    implements Runnable
{
    final PubNubChatActivity activity;
    private String errorMessage;

    public PubNubErrorNotifier(PubNubChatActivity pubnubchatactivity, String s)
    {
        activity = pubnubchatactivity;
        errorMessage = s;
    }

    @Override
    public final void run()
    {
	    activity.hideBusy();
        try
        {
            // Builds {"errors":{"pubnub":text}} for showServerError. Status 0 is passed because no
            // HTTP status exists here.
            JSONObject jsonobject = (new JSONObject()).put("pubnub", errorMessage);
            JSONObject jsonobject1 = new JSONObject();
            jsonobject1.put("errors", jsonobject);
            ApiClient.showServerError(activity, 0, jsonobject1, false);
        }
        catch (JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
    }
}
