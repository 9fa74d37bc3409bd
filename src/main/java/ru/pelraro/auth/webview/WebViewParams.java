package ru.pelraro.auth.webview;

import java.io.Serializable;

/**
 * The page a login form opens in a web view for a sign-in it can't do natively.
 */
public class WebViewParams implements Serializable {

    private final String mUrl;

    public WebViewParams(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
