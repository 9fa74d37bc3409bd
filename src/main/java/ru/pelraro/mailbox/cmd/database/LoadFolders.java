/*
 * Lists the folders stored for one login. request builds a query filtered by account, sorts it
 * ascending by the column from getOrderColumn, and passes the where clause through
 * applyLockFilter. Subclasses can override either hook to change the sort or narrow the result.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads the stored folders of an account in their folder order.
 */
public class LoadFolders extends DatabaseCommand<String, MailBoxFolder, Integer> {

    public LoadFolders(Context context, String login) {
        super(context, MailBoxFolder.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> builder = dao.queryBuilder();
        builder.orderBy(getOrderColumn(), true);
        // The clause that applyLockFilter returns is ignored, so an override must add its
        // conditions to the where object it receives.
        applyLockFilter(builder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams()));
        List<MailBoxFolder> folders = builder.query();
        return new AsyncDbHandler.CommonResponse<>(folders, folders.size());
    }

    protected String getOrderColumn() {
        // Default sort key: the folder index column, ascending.
        return MailBoxFolder.COL_NAME_INDEX;
    }

    /**
     * Hook for subclasses that narrow the folders by access type; all folders by default.
     */
    protected Where<MailBoxFolder, Integer> applyLockFilter(Where<MailBoxFolder, Integer> base) throws SQLException {
        return base;
    }
}
