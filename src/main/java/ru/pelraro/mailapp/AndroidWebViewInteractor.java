/*
 * Adapts an Android WebView to the WebViewInteractor interface by passing each call to the view,
 * its WebSettings or a UserAgentConfigurator built in the constructor. The constructor reads the
 * default shared preferences and the disableServiceWorker flag from the app configuration, and
 * gives both to that configurator. Setting the user agent, setting the client and opening a URL
 * all go through the configurator. openUrl calls attach() on it before the load starts.
 */
package ru.pelraro.mailapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ru.pelraro.config.ConfigurationRepository;

public class AndroidWebViewInteractor implements WebViewInteractor {
    private final WebView webView;
    private final UserAgentConfigurator userAgentConfigurator;

    public AndroidWebViewInteractor(WebView webView) {
        this.webView = webView;
        // Preferences and configuration are looked up through the application context, not the
        // view's own context.
        final Context context = webView.getContext().getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean disableServiceWorker = ConfigurationRepository.from(context).getConfiguration().isDisableServiceWorker();
        userAgentConfigurator = new UserAgentConfigurator(webView, sharedPreferences, disableServiceWorker);
    }

    @Override
    public String getUserAgent() {
        return webView.getTitle();
    }

    @Override
    public String getUrl() {
        return webView.getSettings().getUserAgentString();
    }

    @Override
    public void setUserAgent(String userAgent) {
        userAgentConfigurator.setUserAgent(userAgent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void reload() {
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void setMixedContentMode(MixedContentMode mode) {
        webView.getSettings().setMixedContentMode(toNativeContentMode(mode));
    }

    @Override
    public void loadUrl(String script) {
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void setWebViewClient(ListeningWebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
        // The same client instance is registered with the WebView and also given to the
        // configurator.
        userAgentConfigurator.setWebViewClient(webViewClient);
    }

    /**
     * Maps the interface's enum to WebSettings constants. Any value not listed falls back to
     * MIXED_CONTENT_NEVER_ALLOW, and a null mode throws NullPointerException at the switch.
     */
    private int toNativeContentMode(MixedContentMode mode) {
        switch (mode) {
            case ALWAYS_ALLOW:
                return WebSettings.MIXED_CONTENT_ALWAYS_ALLOW;
            case NEVER_ALLOW:
                return WebSettings.MIXED_CONTENT_NEVER_ALLOW;
            case COMPATIBILITY_MODE:
                return WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
            default:
                return WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        }
    }

    @Override
    public void openUrl(String url) {
        // attach() runs on every openUrl call and always before loadUrl, so the configurator is
        // attached before the request goes out.
        userAgentConfigurator.attach();
        webView.loadUrl(url);
    }
}
