// Stands in for com.nobu_games.android.view.web.MailWebView (read-screen web view library, no registry
// serves it): a WebView that tells its listeners when a text-selection action mode starts and ends.
package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class MailWebView extends WebView {

    public interface ActionModeListener {
        void onActionModeStarted();

        void onActionModeFinished();
    }

    private final List<ActionModeListener> mActionModeListeners = new ArrayList<>();
    private ActionMode mActionMode;

    public MailWebView(Context context) {
        super(context);
    }

    public MailWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addActionModeListener(ActionModeListener listener) {
        if (!mActionModeListeners.contains(listener)) {
            mActionModeListeners.add(listener);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode mode = super.startActionMode(new TrackingCallback(callback), type);
        if (mode != null) {
            mActionMode = mode;
            for (ActionModeListener listener : new ArrayList<>(mActionModeListeners)) {
                listener.onActionModeStarted();
            }
        }
        return mode;
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void onActionModeDestroyed() {
        mActionMode = null;
        for (ActionModeListener listener : new ArrayList<>(mActionModeListeners)) {
            listener.onActionModeFinished();
        }
    }

    private class TrackingCallback extends ActionMode.Callback2 {
        private final ActionMode.Callback mWrapped;

        TrackingCallback(ActionMode.Callback wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            return mWrapped.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            return mWrapped.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            return mWrapped.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mWrapped.onDestroyActionMode(mode);
            onActionModeDestroyed();
        }

        @Override
        public void onGetContentRect(ActionMode mode, android.view.View view, android.graphics.Rect outRect) {
            if (mWrapped instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) mWrapped).onGetContentRect(mode, view, outRect);
            } else {
                super.onGetContentRect(mode, view, outRect);
            }
        }
    }
}
