package ru.pelraro.auth.webview;

/**
 * Sign-in page of an OAuth provider (Google, Outlook, Yahoo, Yandex). The providers' sign-in is
 * not rebuilt here: the page is the "extra_url" argument when one is given.
 */
public class OAuthWebViewFragment extends WebViewFragment {
}
