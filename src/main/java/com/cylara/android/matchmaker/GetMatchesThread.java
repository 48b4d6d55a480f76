/*
 * Loads the match schedule off the UI thread. It reads the last refresh time from the config
 * table. If that time is under a day old, matches come from the local matches table; otherwise, or
 * if the cache is empty or unreadable, they are fetched from the server. A successful fetch
 * replaces the table and stamps the refresh time. The list, status code and any error JSON are
 * always handed to MatchesDoneRunnable on the UI thread.
 */
package com.cylara.android.matchmaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetMatchesThread extends Thread {
	private ActMain activity;

	public GetMatchesThread(ActMain activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		int responseCode = 0;
		ArrayList<Match> matchList = null;
		JSONObject response = null;
		HttpURLConnection connection = null;
		ApiClient.logDebug("ActMain GetMatchesThread run");
		ContentResolver resolver = activity.getContentResolver();
		try {
			long lastRefresh = 0l;
			// a failure reading the last refresh time only forces a refresh
			try {
				Cursor cursor = resolver.query(DbProvider.configUri, new String[]{"value"}, "tag='matches_refresh'", null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) lastRefresh = Long.valueOf(cursor.getString(0));
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			long now = System.currentTimeMillis();
			// cached matches are used for one day
			boolean forceRefresh = lastRefresh + 86400000l <= now;
			if (!forceRefresh) {
				try {
					Cursor cursor = resolver.query(DbProvider.matchesUri, null, null, null, null);
					if (cursor != null) {
						matchList = new ArrayList<Match>();
						while (cursor.moveToNext()) {
							Match match = new Match();
							// Columns are read by position from a null projection, so the table's
							// column order must match id, home_team_id and so on through
							// simulcast_channel.
							match.id = cursor.getInt(0);
							match.homeTeamId = cursor.getInt(1);
							match.awayTeamId = cursor.getInt(2);
							match.gameStart = new Date(cursor.getLong(3));
							match.gameEnd = new Date(cursor.getLong(4));
							match.lockoutStart = new Date(cursor.getLong(5));
							match.lockoutEnd = new Date(cursor.getLong(6));
							match.stadiumName = cursor.getString(7);
							match.channel = cursor.getString(8);
							match.simulcastChannel = cursor.getString(9);
							matchList.add(match);
						}
						// A cache hit counts as HTTP 200, so the UI treats it like a successful
						// download.
						responseCode = HttpURLConnection.HTTP_OK;
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A read error mid-cursor discards the partial list, so the network path below
					// runs instead.
					matchList = null;
				}
			}
			// An empty cache also triggers a download, so an empty table never counts as valid
			// data.
			if (matchList == null || matchList.size() == 0) {
				// per_page=10000 asks for all matches in one page.
				connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/matches.json?per_page=10000");
				responseCode = connection.getResponseCode();
				response = ApiClient.readJsonResponse(connection);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					JSONArray array = response.optJSONArray("matches");
					matchList = Match.fromJsonArray(array);
					// The list is sorted before it is stored, so the cache rows are inserted in
					// sorted order.
					Collections.sort(matchList);
					// The whole table is cleared before inserting, so the cache holds only the
					// latest download.
					resolver.delete(DbProvider.matchesUri, null, null);
					ContentValues values = new ContentValues();
					for (int index = 0; index < matchList.size(); ++index) {
						Match match = matchList.get(index);
						values.clear();
						values.put("id", match.id);
						values.put("home_team_id", match.homeTeamId);
						values.put("away_team_id", match.awayTeamId);
						values.put("game_start", match.gameStart.getTime());
						values.put("game_end", match.gameEnd.getTime());
						values.put("lockout_start", match.lockoutStart.getTime());
						values.put("lockout_end", match.lockoutEnd.getTime());
						values.put("stadium_name", match.stadiumName);
						values.put("channel", match.channel);
						values.put("simulcast_channel", match.simulcastChannel);
						resolver.insert(DbProvider.matchesUri, values);
					}
					// Deleting before inserting keeps a single matches_refresh row.
					resolver.delete(DbProvider.configUri, "tag='matches_refresh'", null);
					values.clear();
					values.put("tag", "matches_refresh");
					// The stamp is the time taken before the request, so the next refresh is due
					// one day after the fetch began.
					values.put("value", String.valueOf(now));
					resolver.insert(DbProvider.configUri, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception becomes the error response. responseCode keeps its last value, which
			// is 0 if no HTTP status was read.
			response = ApiClient.exceptionToJson(e);
		}
		ApiClient.disconnectQuietly(connection);
		ApiClient.logDebug("ActMain GetMatchesThread " + (matchList != null ? "ok" : "fail rescode" + responseCode));
		// The result is posted to the UI thread because MatchesDoneRunnable changes the activity
		// and its fragments.
		activity.runOnUiThread(new MatchesDoneRunnable(activity, responseCode, response, matchList));
	}
}
