package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.Objects;

import org.json.JSONObject;

final class GetTogetherDeleteThread extends Thread
{
	private ActGetTogether together;
	private String authHeader;
	private int getTogetherId;
	
	public GetTogetherDeleteThread(ActGetTogether together, String authHeader, int getTogetherId)
	{
		this.together = together;
		this.authHeader = authHeader;
		this.getTogetherId = getTogetherId;
	}

	@Override
	public void run()
	{
		HttpURLConnection ucn = null;
		int responseCode = 0;
		// Assigned in both try and catch, so it is always set.
		JSONObject response;

		try
		{
			ucn = ApiClient.openConnection2(ApiClient.getBaseUrl() + "api/v1/my/get_togethers/" + getTogetherId);
			ucn.setRequestProperty("Authorization", authHeader);
			// DELETE with no body. This path has no .json suffix.
			ApiClient.writeJsonRequest(ucn, null, "DELETE");
			responseCode = ucn.getResponseCode();
			response = ApiClient.readJsonResponse(ucn);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response = ApiClient.exceptionToJson(ex);
		}

		ApiClient.disconnectQuietly(ucn);

		// Posts the result only when an activity was supplied. A responseCode of 0 means no
		// response was received.
		if (together != null)
			together.runOnUiThread(new GetTogetherDeleteResult(Objects.requireNonNull(together), responseCode, response));
	}
}
