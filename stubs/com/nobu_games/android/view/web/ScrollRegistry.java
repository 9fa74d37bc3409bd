// Stands in for com.nobu_games.android.view.web.ScrollRegistry (read-screen scroll library, no registry
// serves it): keeps one scroll listener a position and forwards the container's scrolls to them.
package com.nobu_games.android.view.web;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

public class ScrollRegistry implements MailMessageContainer.ScrollListener {

    public enum Position {
        MESSAGE_SHOWED, TOOLBAR, ITALIA_AD, TOP_AD_BLOCK, BOTTOM_AD_BLOCK
    }

    public enum ListenerState {
        LISTENING, COMPLETED
    }

    public interface OnScrollListener {
        ListenerState onScrolled(MailMessageContainer container, int l, int t);
    }

    private final Map<Position, OnScrollListener> mListeners = new EnumMap<>(Position.class);

    /** A listener registered again at the same position replaces the old one. */
    public void register(Position position, OnScrollListener listener) {
        mListeners.put(position, listener);
    }

    /** Sends the container's current scroll to the listeners, as if it had just scrolled. */
    public void invalidate(MailMessageContainer container) {
        onScrollChanged(container, container.getScrollX(), container.getScrollContainerY());
    }

    @Override
    public void onScrollChanged(MailMessageContainer container, int l, int t) {
        Iterator<OnScrollListener> it = mListeners.values().iterator();
        while (it.hasNext()) {
            if (it.next().onScrolled(container, l, t) == ListenerState.COMPLETED) {
                it.remove();
            }
        }
    }
}
