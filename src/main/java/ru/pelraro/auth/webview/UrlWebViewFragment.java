package ru.pelraro.auth.webview;

/**
 * A web page of the login screen given by its address (e.g. the password restore page).
 */
public class UrlWebViewFragment extends WebViewFragment {
}
