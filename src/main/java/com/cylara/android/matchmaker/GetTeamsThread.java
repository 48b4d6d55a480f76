/*
 * Loads the team list on a background thread. It prefers the copy cached through DbProvider when
 * the stored timestamp is under one day old. Otherwise it fetches up to 500 teams from the API and
 * rewrites both the cache and the timestamp. The outcome is handed to TeamsDone on the activity's
 * UI thread.
 */
package com.cylara.android.matchmaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class GetTeamsThread extends Thread
{
	private ActMain activity;

	public GetTeamsThread(ActMain activity) {this.activity = activity;}

	@Override
	public final void run()
	{
		ApiClient.logDebug("ActMain GetTeamsThread run");

		ContentResolver cr = activity.getContentResolver();
		int responseCode = 0;
		JSONObject json = null;
		ArrayList<Team> list = null;

		HttpURLConnection conn = null;

		long lastRefresh = 0;
		try
		{
			// Reads the last refresh time from the config row tagged teams_refresh. A missing row
			// or an unparsable value leaves lastRefresh at 0, which forces a server fetch.
			Cursor c = cr.query(DbProvider.configUri, new String[] { "value" }, "tag='teams_refresh'", null, null);
			if (c != null)
			{
				if (c.moveToNext())
				{
					lastRefresh = Long.valueOf(c.getString(0));
				}
				c.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// now is read once, so the same value decides the cache age and becomes the newly stored
		// timestamp. Example: a refresh stored exactly 86400000 ms ago is not newer than one day,
		// so the teams are fetched again.
		long now = System.currentTimeMillis();

		// the cached teams are used for one day
		if (lastRefresh + 86400000L > now)
		{
			// load from local cache
			try
			{
				Cursor cursor = cr.query(DbProvider.teamsUri, null, null, null, null);
				if (cursor != null)
				{
					list = new ArrayList<Team>();
					while (cursor.moveToNext())
					{
						Team t = new Team();
						t.id = cursor.getInt(0);
						t.name = cursor.getString(1);
						t.colour = cursor.getString(2);
						t.logoUrlX1 = cursor.getString(3);
						t.logoUrlX2 = cursor.getString(4);
						t.logoUrlX3 = cursor.getString(5);
						list.add(t);
					}
					// A readable cache counts as HTTP_OK even when it has no rows; the empty-list
					// check below then sends the request anyway.
					responseCode = HttpURLConnection.HTTP_OK;
					cursor.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On a cache read failure list is set to null, so the server is tried next.
				list = null;
			}
		}

		try
		{
			if (list == null || list.size() == 0)
			{
				// load from server
				conn = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/teams.json?per_page=500");
				responseCode = conn.getResponseCode();
				// The body is read before the status check, so json still carries the server's
				// reply for TeamsDone when the code is not 200.
				json = ApiClient.readJsonResponse(conn);

				if (responseCode == HttpURLConnection.HTTP_OK) {
					list = Team.fromJsonArray(json.optJSONArray("teams"));

					// update local cache
					cr.delete(DbProvider.teamsUri, null, null);
					// The old rows were deleted first, so the cache holds exactly this response. A
					// single ContentValues is cleared and reused for each row.
					ContentValues cv = new ContentValues();
					for (int i = 0; i < list.size(); ++i) {
						Team t = list.get(i);
						cv.clear();
						cv.put("id", t.id);
						cv.put("name", t.name);
						cv.put("colour", t.colour);
						cv.put("logo_url_x1", t.logoUrlX1);
						cv.put("logo_url_x2", t.logoUrlX2);
						cv.put("logo_url_x3", t.logoUrlX3);
						cr.insert(DbProvider.teamsUri, cv);
					}

					// update timestamp in local cache
					cr.delete(DbProvider.configUri, "tag='teams_refresh'", null);
					// The timestamp is replaced only after every team row is inserted, so an
					// exception during the inserts skips it.
					cv.clear();
					cv.put("tag", "teams_refresh");
					cv.put("value", String.valueOf(now));
					cr.insert(DbProvider.configUri, cv);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// json now describes the exception, while responseCode keeps whatever value was set
			// before it: 0, or the server's code.
			json = ApiClient.exceptionToJson(e);
		}

		ApiClient.disconnectQuietly(conn);

		ApiClient.logDebug("ActMain GetTeamsThread " + (list != null ? "ok" : "fail rescode " + responseCode));

		// list can be null, or an empty cached list when the server request that followed failed.
		activity.runOnUiThread(new TeamsDone(activity, responseCode, json, list));
	}
}
