/*
 * Reads recent searches through a DatabaseCommand whose parameter is an optional filter text.
 * request builds a query on the given DAO and adds a LIKE condition only when that text is
 * non-null. It then sorts by date, newest first, and caps the rows. The list comes back in a
 * CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

/**
 * Reads the recent searches, newest first: all of them, or, with a query, those whose text
 * contains it.
 */
public class SelectRecentSearchesCommand extends DatabaseCommand<String, RecentMailboxSearch, Long> {

    public SelectRecentSearchesCommand(Context context, @Nullable String query) {
        super(context, RecentMailboxSearch.class, query);
    }

    @Override
    public AsyncDbHandler.CommonResponse<RecentMailboxSearch, Long> request(Dao<RecentMailboxSearch, Long> dao) throws SQLException {
        QueryBuilder<RecentMailboxSearch, Long> builder = dao.queryBuilder();
        String query = getParams();
        if (query != null) {
            // The pattern is bound as a SelectArg, not placed in the SQL text. Wrapping the text
            // in "%" makes it a substring match: "inv" becomes "%inv%" and matches "invoice". An
            // empty string gives "%%", which matches every row.
            builder.where().like(RecentMailboxSearch.COLUMN_NAME_SEARCH_TEXT, new SelectArg("%" + query + "%"));
        }
        List<RecentMailboxSearch> searches = builder
                .orderBy(RecentMailboxSearch.COLUMN_NAME_SEARCH_DATE, false)
                .limit((long) RecentMailboxSearch.MAX_RECENT_SEARCHES_COUNT)
                .query();
        // The count is the size of the returned list, so it never exceeds the limit.
        return new AsyncDbHandler.CommonResponse<>(searches, searches.size());
    }
}
