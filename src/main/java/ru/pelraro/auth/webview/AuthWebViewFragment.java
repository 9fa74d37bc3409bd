package ru.pelraro.auth.webview;

/**
 * The mail service's own web sign-in page, for logins the native form can't take.
 */
public class AuthWebViewFragment extends WebViewFragment {
}
