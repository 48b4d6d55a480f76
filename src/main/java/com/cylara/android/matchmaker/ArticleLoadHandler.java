/*
 * Runs on the loader thread's looper and handles two requests from NewsFragment. WHAT_LOAD fetches
 * up to 150 articles from the API, sorts them and posts the outcome to the fragment's UI handler.
 * WHAT_QUIT detaches from the fragment and stops the looper. The result message carries an Object
 * array of status code, JSON body and article list, which NewsResultHandler unpacks by position.
 */
package com.cylara.android.matchmaker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

final class ArticleLoadHandler extends Handler
{
	public static final int WHAT_QUIT = 1, WHAT_LOAD = 2, WHAT_RESULT = 3;

	private NewsFragment fragment;
	
	public ArticleLoadHandler(NewsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		Message response;
		
		switch (msg.what)
		{
			case WHAT_QUIT:
				fragment.workerHandler = null;
				fragment = null;
				Looper.myLooper().quit();
				break;
				
			case WHAT_LOAD:
				HttpURLConnection connection = null;
				JSONObject json = null;
				int code = 0;
				ArrayList<Article> articles = null;

				try
				{
					connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/articles.json?per_page=150");
					code = connection.getResponseCode();
					json = ApiClient.readJsonResponse(connection);
					
					// Articles are parsed only on HTTP 200; any other status leaves the list null
					// and passes the body on for error display.
					if (code == HttpURLConnection.HTTP_OK)
					{
						articles = Article.fromJsonArray(json.optJSONArray("articles"));
						Collections.sort(articles);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					json = ApiClient.exceptionToJson(e);
					// A code of 0 marks a failure before or during the request, so the receiver
					// treats it as an error and reports the JSON built from the exception.
					code = 0;
				}
				finally
				{
					ApiClient.disconnectQuietly(connection);
				}
				
				response = new Message();
				response.what = WHAT_RESULT;
				response.obj = new Object[] { code, json, articles };
				fragment.uiHandler.sendMessage(response);
				break;
		}
	}
}
