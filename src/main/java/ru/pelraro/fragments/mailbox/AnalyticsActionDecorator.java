/*
 * Wraps an action menu listener so that each menu action is sent to analytics, tagged with the
 * place it came from ("header" or "toolbar"), before it is forwarded to the wrapped listener.
 * onRefresh and isFlagged forward without tracking.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.view.ActionMenuListener;

public class AnalyticsActionDecorator implements ActionMenuListener {
    private final String place;
    private final Context context;
    private ActionMenuListener delegate;

    public static ActionMenuListener forHeader(Context context, ActionMenuListener delegate) {
        return new AnalyticsActionDecorator(context, delegate, "header");
    }

    public static ActionMenuListener forToolbar(Context context, ActionMenuListener delegate) {
        return new AnalyticsActionDecorator(context, delegate, "toolbar");
    }

    private AnalyticsActionDecorator(Context context, ActionMenuListener actionsListener, String place) {
        this.context = context;
        this.delegate = actionsListener;
        this.place = place;
    }

    @Override
    public void toggleFlag() {
        // The label reflects the state before the toggle, because the delegate runs only
        // afterwards. An item that is already flagged reports "Unflag".
        trackAction(context, isFlagged() ? "Unflag" : "Flag", place);
        delegate.toggleFlag();
    }

    @Override
    public void onRefresh() {
        delegate.onRefresh();
    }

    @Override
    public void onMove() {
        trackAction(context, "Move", place);
        delegate.onMove();
    }

    @Override
    public void onSpam() {
        trackAction(context, "Spam", place);
        delegate.onSpam();
    }

    @Override
    public void onDelete() {
        trackAction(context, "Delete", place);
        delegate.onDelete();
    }

    @Override
    public void onArchive() {
        trackAction(context, "Archive", place);
        delegate.onArchive();
    }

    @Override
    public boolean isFlagged() {
        return delegate.isFlagged();
    }

    @Analytics
    private void trackAction(Context context, String action, String place) {
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null action or place into the text "null" rather than throwing.
        params.put("Action", String.valueOf(action));
        params.put("Place", String.valueOf(place));
        // The event is sent only when the context does not implement AnalyticsAware. The
        // LinkedHashMap keeps the parameters in insertion order, Action then Place.
        if (!(context instanceof AnalyticsAware)) AnalyticsTracker.from(context).sendEvent("ThreadEdit_Action", params);
    }
}
