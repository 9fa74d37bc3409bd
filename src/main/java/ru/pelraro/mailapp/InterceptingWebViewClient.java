/*
 * A WebViewClient that offers each URL the WebView is about to load to a list of UrlHandler
 * interceptors, in list order. The first handler that accepts the URL consumes it, and the load is
 * overridden. SSL errors are routed either to proceed() or to the default handling.
 */
package ru.pelraro.mailapp;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

public class InterceptingWebViewClient extends ListeningWebViewClient {

    /**
     * List order is priority order. The list is stored as passed in.
     */
    private final List<UrlHandler> interceptors;

    public InterceptingWebViewClient(List<UrlHandler> interceptors) {
        this.interceptors = interceptors;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // ssl errors are ignored only for alpha build types
        List<String> debugBuildTypes = Arrays.asList("alpha", "branchAlpha");
        boolean isDebugBuild = debugBuildTypes.contains("release");
        if (isDebugBuild) {
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Returns true on the first match, so later handlers are never asked. With an empty list,
     * every URL returns false and the WebView loads it normally.
     */
    private boolean handleUrl(String url) {
        for (UrlHandler interceptor : interceptors) {
            if (interceptor.canHandleUrl(url)) {
                interceptor.onUrlIntercepted(url);
                return true;
            }
        }
        return false;
    }
}
