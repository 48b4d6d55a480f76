package com.cylara.android.matchmaker;

/**
 * Callbacks from LoginTask, invoked on the UI thread in onPostExecute.
 */
public interface LoginListener {
    /**
     * if success, errorMessage is null
     * if failure, errorMessage can be displayed to the user
     */
    public void onLoginResult(boolean success, String errorMessage, char errorType);
    public void setLoading(boolean isLoading);
}
