package com.cylara.android.matchmaker;

/**
 * Receives login and disconnect progress and results; typeChar names the service.
 * Callbacks from LoginTask, invoked on the UI thread in onPostExecute.
 */
public interface LoginListener {
    public void setLoading(boolean isLoading);
    /**
     * if success, text (the error message) is null
     * if failure, text can be displayed to the user
     */
    public void onLoginResult(boolean isSuccess, String text, char typeChar);
}
