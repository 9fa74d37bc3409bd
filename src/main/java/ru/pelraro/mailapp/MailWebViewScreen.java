/*
 * Adds a receipt URL handler to the parent presenter's WebView login screen. The handler is
 * appended after the parent builds its list, and a receipt click it reports is forwarded to the
 * listener as openReceipt.
 */
package ru.pelraro.mailapp;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailapp.webview.handlers.ReceiptUrlHandler;

public class MailWebViewScreen extends LoginPresenter implements ReceiptUrlHandler.ReceiptListener, LoginCallbacks {

    /**
     * The same listener object that is passed to the parent constructor, kept here with the type
     * that offers openReceipt.
     */
    private final LoginCallbacksListener listener2;

    public MailWebViewScreen(Context context, WebViewInteractor webViewInteractor, LoginCallbacksListener listener, String accountName, String url) {
        super(context, webViewInteractor, listener, accountName, url);
        listener2 = listener;
    }

    @Override
    protected List<UrlHandler> createUrlHandlers() {
        final List<UrlHandler> urlHandlers = super.createUrlHandlers();
        urlHandlers.add(new ReceiptUrlHandler(this));
        return urlHandlers;
    }

    @Override
    public void onReceiptClicked() {
        listener2.openReceipt();
    }
}
