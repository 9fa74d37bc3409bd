/*
 * Turns a MessageListener into a visitor. onMessageHandle hands the message to Message.accept,
 * which calls exactly one of the per-id methods here with the same message. Every one of these
 * methods has an empty body, so an id that a subclass does not override is dropped without effect.
 */
package ru.pelraro.auth;

/**
 * Visitor of a Message: one method per message id; a receiver overrides the ones it handles and
 * ignores the rest.
 */
public abstract class MessageCallback implements MessageListener {

    @Override
    public void onMessageHandle(Message message) {
        // Runs on the caller's thread; the message is neither queued nor copied.
        message.accept(this);
    }

    public void onWebViewParams(Message message) {
    }

    public void onMailServerParameters(Message message) {
    }

    public void onServiceSelected(Message message) {
    }

    public void onAuth(Message message) {
    }

    public void onOAuthWebView(Message message) {
    }

    public void onAuthWebView(Message message) {
    }

    public void onOtherAuthWebView(Message message) {
    }

    public void onWebView(Message message) {
    }

    public void onUrlWebView(Message message) {
    }

    public void onDoregistration(Message message) {
    }

    public void onPickAccount(Message message) {
    }

    public void onEmailServiceRequired(Message message) {
    }

    public void onSmsCodeRequested(Message message) {
    }

    public void onSmsCodeRequestFailed(Message message) {
    }
}
