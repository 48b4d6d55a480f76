/*
 * Runnable for the UI thread that ends the busy state and shows the client's error through
 * ApiClient.showServerError with status 0 and a body whose errors object maps pubnub to the
 * message.
 */
package com.cylara.android.matchmaker;

import org.json.JSONException;
import org.json.JSONObject;

final class PubNubErrorNotifier
    implements Runnable
{
    final PubNubChatActivity activity;
    private String errorMessage;

    public PubNubErrorNotifier(PubNubChatActivity activity, String errorMessage)
    {
        this.activity = activity;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run()
    {
	    // Busy is hidden first, so it ends even if the JSON cannot be built.
	    activity.hideBusy();
        try
        {
            JSONObject errors = (new JSONObject()).put("pubnub", errorMessage);
            JSONObject body = new JSONObject();
            body.put("errors", errors);
            ApiClient.showServerError(activity, 0, body, false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
