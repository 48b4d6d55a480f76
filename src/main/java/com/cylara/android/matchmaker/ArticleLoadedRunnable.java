/*
 * Runs on the UI thread after ArticleFetchThread finishes. It clears the busy indicator that
 * openNotification showed, then either reports the server error or opens the article screen.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ArticleLoadedRunnable implements Runnable {
    final AlertsFragment fragment;
    private int responseCode;
    private JSONObject response;
    private Article article;

    public ArticleLoadedRunnable(AlertsFragment fragment, int responseCode, JSONObject response, Article article) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
        this.article = article;
    }

    public final void run() {
        ActMain actMain = (ActMain)fragment.getActivity();
        // Nothing is shown once the fragment has left its activity.
        if (actMain == null)
            return;
        actMain.hideBusy();

        if (this.responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(actMain, this.responseCode, this.response, false);
        } else if (this.article != null) {
            ActArticle.launch(actMain, this.article);
        }
    }
}
