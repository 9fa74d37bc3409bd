/*
 * Matches URLs against a fixed prefix that subclasses supply, and gives them the target object
 * passed in at construction to act on.
 */
package ru.pelraro.mailapp.webview.handlers;

import ru.pelraro.mailapp.UrlHandler;

public abstract class BaseUrlHandler<T> implements UrlHandler {

    private final T target;

    public BaseUrlHandler(T target) {
        this.target = target;
    }

    @Override
    public final boolean canHandleUrl(String url) {
        // The match is case-sensitive, and a null url throws.
        return url.startsWith(getUrlPrefix());
    }

    protected T getTarget() {
        return target;
    }

    protected abstract String getUrlPrefix();
}
