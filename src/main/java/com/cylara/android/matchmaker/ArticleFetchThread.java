/*
 * Fetches one article from the server on a background thread and hands the outcome to the UI
 * thread. run() builds the URL from the id that AlertsFragment passed in, then reads the status
 * and the JSON body. It parses the "article" object only on HTTP 200, and ArticleLoadedRunnable
 * then shows the article or the error.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ArticleFetchThread extends Thread {
    private AlertsFragment fragment;
    private int articleId;

    public ArticleFetchThread(AlertsFragment fragment, int id) {
        this.fragment = fragment;
        this.articleId = id;
    }

    public final void run() {
        Article article = null;
        int responseCode = 0;
        HttpURLConnection urlConnection = null;
        JSONObject response;
        try {
            urlConnection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/articles/" + this.articleId + ".json");
            responseCode = urlConnection.getResponseCode();
            response = ApiClient.readJsonResponse(urlConnection);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                article = Article.fromJson(response.getJSONObject("article"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiClient.exceptionToJson(e);
            // A failure at any step ends as code 0 with the exception's JSON, so the runnable
            // reports an error. This includes a missing "article" key after a 200.
            responseCode = 0;
        }
        // urlConnection is still null here when openConnection itself threw.
        ApiClient.disconnectQuietly(urlConnection);
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ArticleLoadedRunnable(this.fragment, responseCode, response, article));
        }
    }
}
