package com.cylara.android.matchmaker;

/**
 * Receives login and disconnect progress and results; typeChar names the service.
 */
public interface LoginListener {
    public void setLoading(boolean isLoading);
    public void onLoginResult(boolean isSuccess, String text, char typeChar);
}
