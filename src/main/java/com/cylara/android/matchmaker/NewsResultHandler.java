/*
 * Handles WHAT_RESULT on the UI thread. It clears the fragment's loading flag and, if the fragment
 * still has an activity, hides the busy indicator. It then either stores the articles with the
 * load time and refreshes the list, or reports the server error, logging out first on HTTP 401.
 */
package com.cylara.android.matchmaker;

import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class NewsResultHandler extends Handler
{
	final NewsFragment fragment;
	
	@SuppressWarnings("unchecked")
	@Override
	public final void handleMessage(Message msg)
	{
		ArrayList<Article> articles;
		JSONObject json;
		int code;
		
		switch (msg.what)
		{
			case ArticleLoadHandler.WHAT_RESULT:
				// Cleared even when the activity is gone, so a later load can start.
				fragment.loading = false;
				
				ActMain activity = (ActMain) fragment.getActivity();
				if (activity != null)
				{
					activity.hideBusy();
					
					// The indexes follow the order ArticleLoadHandler builds the array in: code,
					// JSON, articles.
					code = (Integer) ((Object[])msg.obj)[0];
					json = (JSONObject) ((Object[])msg.obj)[1];
					articles = (ArrayList<Article>) ((Object[])msg.obj)[2];
					
					if (code == HttpURLConnection.HTTP_OK)
					{
						fragment.articles = articles;
						fragment.lastLoadTime = System.currentTimeMillis();
						fragment.refreshList();
					}
					else
					{
						if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
							activity.logout("frgNews.401", true);
						
						ApiClient.showServerError(activity, code, json, true);
					}
				}
				break;
		}
	}

	NewsResultHandler(NewsFragment fragment)
	{
		this.fragment = fragment;
	}
}
