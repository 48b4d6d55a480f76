/*
 * Finishes a get-together delete on the UI thread. Only 204 No Content counts as success; any
 * other code, including 0 after an exception, shows the server error.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class GetTogetherDeleteResult implements Runnable
{
	final ActGetTogether together;
	private int responseCode;
	private JSONObject response;
	
	public GetTogetherDeleteResult(ActGetTogether together, int responseCode, JSONObject response)
	{
		this.together = together;
		this.responseCode = responseCode;
		this.response = response;
	}
	
	@Override
	public void run()
	{
		if (together.isFinishing())
			return;

		together.hideBusy();

		if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			ApiClient.showServerError(together, responseCode, response, true);
		else
		{
			together.onBackPressed();

			// The second back press runs only if the first did not already finish the activity,
			// for example when the first only popped a fragment.
			if (!together.isFinishing())
				together.onBackPressed();
		}
	}
}
