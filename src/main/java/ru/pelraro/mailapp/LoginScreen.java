/*
 * Lifecycle calls for a login screen presenter, plus the listener through which it drives its
 * view.
 */
package ru.pelraro.mailapp;

public interface LoginScreen {
    void onStart();
    void onResume();
    void onPause();

    interface LoginScreenListener {
        void showUrl(String domain);
        void setLoading(boolean loading);
        void showTitle(String title);
        void onFailure();
    }
}
