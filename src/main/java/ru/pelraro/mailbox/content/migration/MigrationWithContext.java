package ru.pelraro.mailbox.content.migration;

import android.content.Context;

/**
 * A migration that also touches files or preferences of the application.
 */
public abstract class MigrationWithContext implements Migration {

    private final Context mContext;

    protected MigrationWithContext(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }
}
