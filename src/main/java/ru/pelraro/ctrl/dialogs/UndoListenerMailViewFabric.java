/*
 * Supplies undo listeners that log an analytics event when the user undoes an operation started
 * from the message view.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * Logs the undo of an operation started from the message view.
 */
public class UndoListenerMailViewFabric extends UndoListenerBaseFabric {

    private static final long serialVersionUID = 2190384474516208311L;

    @Override
    protected UndoPreparedListener getUndoLoggerListener(final String action) {
        // Each call returns its own listener holding the given action name.
        return new UndoLogAction(action);
    }

    private static class UndoLogAction extends UndoListenerBaseFabric.UndoAnalyticLogAction {

        private static final long serialVersionUID = -5702415962334018870L;

        UndoLogAction(String action) {
            super(action);
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            Map<String, String> params = new LinkedHashMap<>();
            // A null action is logged as the text "null".
            params.put("Action", String.valueOf(getAction()));
            AnalyticsTracker.from(context).logEvent("MessageView_Undo", params);
        }
    }
}
