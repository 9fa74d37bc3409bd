/*
 * Wraps the WebView operations a login screen needs: the user agent, the mixed-content policy, the
 * client, and loading, reloading or opening URLs.
 */
package ru.pelraro.mailapp;

public interface WebViewInteractor {

    String getUserAgent();

    void setUserAgent(String userAgent);

    void setMixedContentMode(MixedContentMode mode);

    void setWebViewClient(ListeningWebViewClient webViewClient);

    String getUrl();

    void loadUrl(String url);

    void reload();

    void openUrl(String url);

    enum MixedContentMode {
        ALWAYS_ALLOW,
        NEVER_ALLOW,
        COMPATIBILITY_MODE
    }

}
