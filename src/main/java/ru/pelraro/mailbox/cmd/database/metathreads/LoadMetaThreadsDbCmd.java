/*
 * Loads the meta threads of one account whose message count is not zero. They are ordered newest
 * first by the larger of their server and local last message ids. request runs the query and wraps
 * the whole list in a response.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MetaThread;

public class LoadMetaThreadsDbCmd extends DatabaseCommand<LoadMetaThreadsDbCmd.LoadMetaThreadsParams, MetaThread, Integer> {

    public LoadMetaThreadsDbCmd(Context context, LoadMetaThreadsParams params) {
        super(context, MetaThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        List<MetaThread> threads = queryThreads(dao);
        return new AsyncDbHandler.CommonResponse<MetaThread, Integer>(threads);
    }

    private List<MetaThread> queryThreads(Dao<MetaThread, Integer> dao) throws SQLException {
        QueryBuilder<MetaThread, Integer> queryBuilder = dao.queryBuilder();
        String orderByClause = buildOrderClause();
        // The ordering is raw SQL, so ORMLite does not check the column names in it.
        queryBuilder.orderByRaw(orderByClause);
        queryBuilder.where().eq("account", getParams().getAccount()).and().ne("messages_count", 0);
        PreparedQuery<MetaThread> query = queryBuilder.prepare();
        return dao.query(query);
    }

    private String buildOrderClause() {
        // Sorts in descending order by whichever of the two ids is larger. For server 40 and local
        // 55 the key is 55. If either id is NULL, the comparison is not true, so the local id is
        // used.
        return String.format("CASE WHEN `%1$s` > `%2$s` THEN `%1$s` ELSE `%2$s` END DESC"
                , "server_last_message_id", "local_last_message_id");
    }

    /**
     * equals and hashCode use only the account, and two null accounts count as equal.
     */
    public static class LoadMetaThreadsParams {

        private final String account;

        public LoadMetaThreadsParams(String account) {
            this.account = account;
        }

        public String getAccount() {
            return account;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LoadMetaThreadsParams)) return false;

            LoadMetaThreadsParams that = (LoadMetaThreadsParams) o;

            if (account != null ? !account.equals(that.account) : that.account != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return account != null ? account.hashCode() : 0;
        }

    }
}
