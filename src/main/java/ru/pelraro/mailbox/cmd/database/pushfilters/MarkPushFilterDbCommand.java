package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

/**
 * Switches pushes of a filter on or off locally; subclasses store the state for an item filter or
 * for a group filter.
 */
public abstract class MarkPushFilterDbCommand<T> extends DatabaseCommand<MarkPushFilterDbCommand.Params, T, Long> {

    public MarkPushFilterDbCommand(Context context, Class<T> clazz, Params params) {
        super(context, clazz, params);
    }

    /**
     * The filter (its id is the stored row id) and the new state.
     */
    public static class Params {
        private final PushFilter mFilter;
        private final boolean mState;

        public Params(PushFilter filter, boolean state) {
            mFilter = filter;
            mState = state;
        }

        public PushFilter getFilter() {
            return mFilter;
        }

        public boolean getState() {
            return mState;
        }
    }
}
