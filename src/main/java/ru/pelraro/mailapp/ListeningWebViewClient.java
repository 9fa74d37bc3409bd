/*
 * WebViewClient that passes the URL of each finished page load to every registered listener, in
 * the order they were added.
 */
package ru.pelraro.mailapp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class ListeningWebViewClient extends WebViewClient {

    private final List<PageFinishedListener> listeners = new ArrayList<>();

    /**
     * Listeners are never removed, and a listener added twice is called twice.
     */
    public void addListener(PageFinishedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        for (PageFinishedListener listener : listeners) {
            listener.onPageLoaded(url);
        }
    }

    public interface PageFinishedListener {
        void onPageLoaded(String url);
    }
}
