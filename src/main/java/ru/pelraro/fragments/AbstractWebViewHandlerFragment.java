package ru.pelraro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.fragments.mailbox.TransitionExtractor;
import ru.pelraro.ui.RequestCode;

/**
 * Base of the screens that show a message in a web view: routes activity results by request code
 * and tells link kinds apart from the web view's hit test.
 */
public abstract class AbstractWebViewHandlerFragment extends MailboxBaseFragment {

    private static final String MAILTO_SCHEME = "mailto:";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createAndInitView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the screen's view; onCreateView returns it.
     */
    public abstract View createAndInitView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @NonNull
    @Override
    public TransitionExtractor createConfig() {
        return createTransitionExtractor();
    }

    /**
     * What the screen hands over to the next one.
     */
    @NonNull
    public abstract TransitionExtractor createTransitionExtractor();

    /**
     * Called when the screen can't set itself up; subclasses switch to their error state.
     */
    protected void onInitializationFailed() {
    }

    /**
     * Result of an activity started with {@link #startForResult}, by its request code.
     */
    public void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /**
     * A hit on a link whose target is a mailto: address.
     */
    protected static boolean isMailtoLink(String extra, int type) {
        return (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.EMAIL_TYPE)
                && extra != null && extra.startsWith(MAILTO_SCHEME);
    }
}
