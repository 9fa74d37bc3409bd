package ru.pelraro.auth.webview;

/**
 * Web sign-in page of another mail provider's domain.
 */
public class OtherAuthWebViewFragment extends WebViewFragment {
}
