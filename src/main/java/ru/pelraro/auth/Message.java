/*
 * Carries an event between the login screens and their host as an id, an optional Bundle of
 * arguments and an optional payload of any type. accept dispatches on the id to the matching
 * method of a MessageCallback, so a receiver overrides only the events it handles.
 */
package ru.pelraro.auth;

import android.os.Bundle;

/**
 * A navigation or auth event passed from login screens to their host; the receiver reacts through
 * a MessageCallback.
 */
public class Message {

    /**
     * Each id has one case in accept. An id added here without a case there reaches no callback
     * method.
     */
    public enum Id {
        WEB_VIEW_PARAMS,
        MAIL_SERVER_PARAMETERS,
        START_LOGIN_SCREEN,
        AUTHENTICATE,
        START_OAUTH_WEB_VIEW,
        START_AUTH_WEB_VIEW,
        START_OTHER_AUTH_WEB_VIEW,
        START_WEB_VIEW,
        START_URL_WEB_VIEW,
        START_DOREGISTRATION,
        START_PICK_ACCOUNT,
        EMAIL_SERVICE_REQUIRED,
        SMS_CODE_REQUESTED,
        SMS_CODE_REQUEST_FAILED
    }

    private final Id mId;
    private final Bundle mArgs;
    private final Object mData;

    public Message(Id id, Bundle args) {
        this(id, args, null);
    }

    /**
     * Message(START_DOREGISTRATION, bundle) returns that bundle from both getArgs and getData.
     * Message(START_LOGIN_SCREEN, null, service) has null args and the service as its data.
     */
    public Message(Id id, Bundle args, Object data) {
        mId = id;
        mArgs = args;
        // Messages built from a bundle alone carry that bundle as their data too.
        mData = data != null ? data : args;
    }

    public Id getId() {
        return mId;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
     * assigns the result. Callers must know which type goes with each id.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) mData;
    }

    /**
     * The switch reads mId directly, so a null id throws NullPointerException here.
     */
    public void accept(MessageCallback callback) {
        switch (mId) {
            case WEB_VIEW_PARAMS:
                callback.onWebViewParams(this);
                break;
            case MAIL_SERVER_PARAMETERS:
                callback.onMailServerParameters(this);
                break;
            case START_LOGIN_SCREEN:
                callback.onServiceSelected(this);
                break;
            case AUTHENTICATE:
                callback.onAuth(this);
                break;
            case START_OAUTH_WEB_VIEW:
                callback.onOAuthWebView(this);
                break;
            case START_AUTH_WEB_VIEW:
                callback.onAuthWebView(this);
                break;
            case START_OTHER_AUTH_WEB_VIEW:
                callback.onOtherAuthWebView(this);
                break;
            case START_WEB_VIEW:
                callback.onWebView(this);
                break;
            case START_URL_WEB_VIEW:
                callback.onUrlWebView(this);
                break;
            case START_DOREGISTRATION:
                callback.onDoregistration(this);
                break;
            case START_PICK_ACCOUNT:
                callback.onPickAccount(this);
                break;
            case EMAIL_SERVICE_REQUIRED:
                callback.onEmailServiceRequired(this);
                break;
            case SMS_CODE_REQUESTED:
                callback.onSmsCodeRequested(this);
                break;
            case SMS_CODE_REQUEST_FAILED:
                callback.onSmsCodeRequestFailed(this);
                break;
        }
    }

    @Override
    public String toString() {
        return "Message{" + mId + "}";
    }
}
