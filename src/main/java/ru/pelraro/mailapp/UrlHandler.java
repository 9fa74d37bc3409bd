/*
 * InterceptingWebViewClient calls onUrlIntercepted only after canHandleUrl has returned true for
 * the same URL.
 */
package ru.pelraro.mailapp;

public interface UrlHandler {
    boolean canHandleUrl(String url);
    void onUrlIntercepted(String url);
}
