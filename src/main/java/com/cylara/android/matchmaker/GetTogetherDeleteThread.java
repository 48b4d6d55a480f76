/*
 * Sends a DELETE for one get-together by id off the UI thread and posts a GetTogetherDeleteResult
 * with the code and parsed body. An exception turns the response into error JSON, and the code
 * stays at 0 or at the value already read.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class GetTogetherDeleteThread extends Thread
{
	private ActGetTogether activity;
	private String authHeader;
	private int getTogetherId;
	
	public GetTogetherDeleteThread(ActGetTogether activity, String authHeader, int getTogetherId)
	{
		this.activity = activity;
		this.authHeader = authHeader;
		this.getTogetherId = getTogetherId;
	}

	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		int responseCode = 0;
		JSONObject response;

		try
		{
			// For example, id 42 gives the base URL followed by "api/v1/my/get_togethers/42".
			conn = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/my/get_togethers/" + getTogetherId);
			conn.setRequestProperty("Authorization", authHeader);
			// A DELETE with no JSON body.
			ApiClient.writeJsonRequest(conn, null, "DELETE");
			responseCode = conn.getResponseCode();
			response = ApiClient.readJsonResponse(conn);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response = ApiClient.exceptionToJson(ex);
		}

		ApiClient.disconnectQuietly(conn);

		if (activity != null)
			activity.runOnUiThread(new GetTogetherDeleteResult(activity, responseCode, response));
	}
}
