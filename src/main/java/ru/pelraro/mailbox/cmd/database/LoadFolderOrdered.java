package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

/**
 * Loads the stored folders of an account sorted by the given column.
 */
public class LoadFolderOrdered extends LoadFolders {

    private final String mOrderColumn;

    public LoadFolderOrdered(Context context, String login, String orderColumn) {
        super(context, login);
        mOrderColumn = orderColumn;
    }

    @Override
    protected String getOrderColumn() {
        return mOrderColumn;
    }
}
