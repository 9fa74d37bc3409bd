/*
 * Saves a recent search in a single database request. It deletes the rows with the same text and
 * type, inserts the given search with a timestamp, and then trims the table to the newest
 * MAX_RECENT_SEARCHES_COUNT rows by date.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

/**
 * Stores a search among the recent ones: the same search made before is replaced, and only the
 * newest {@link RecentMailboxSearch#MAX_RECENT_SEARCHES_COUNT} are kept.
 */
public class SaveRecentSearchCmd extends DatabaseCommand<RecentMailboxSearch, RecentMailboxSearch, Long> {

    public SaveRecentSearchCmd(Context context, RecentMailboxSearch search) {
        super(context, RecentMailboxSearch.class, search);
    }

    @Override
    public AsyncDbHandler.CommonResponse<RecentMailboxSearch, Long> request(Dao<RecentMailboxSearch, Long> dao) throws SQLException {
        RecentMailboxSearch search = getParams();
        DeleteBuilder<RecentMailboxSearch, Long> same = dao.deleteBuilder();
        same.where().eq(RecentMailboxSearch.COLUMN_NAME_SEARCH_TEXT, search.getSearchText())
                .and().eq(RecentMailboxSearch.COLUMN_NAME_SEARCH_TYPE, search.getSearchType());
        // Deleting before inserting leaves one row per text and type.
        same.delete();
        // A zero date counts as unset and is stamped with the current time, so the new search
        // sorts newest.
        if (search.getSearchDate() == 0) {
            search.setSearchDate(System.currentTimeMillis());
        }
        int count = dao.create(search);
        // Sorted newest first, skipping the kept rows; for example, with a count of 10 and 12
        // rows, the two oldest are returned for deletion. Long.MAX_VALUE as the limit stands for
        // no cap.
        List<RecentMailboxSearch> outdated = dao.queryBuilder()
                .orderBy(RecentMailboxSearch.COLUMN_NAME_SEARCH_DATE, false)
                .offset((long) RecentMailboxSearch.MAX_RECENT_SEARCHES_COUNT)
                .limit(Long.MAX_VALUE)
                .query();
        dao.delete(outdated);
        // The response carries the saved search and the number of rows inserted.
        return new AsyncDbHandler.CommonResponse<>(search, count);
    }
}
