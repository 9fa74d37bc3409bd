/*
 * Clears the new-email count of meta threads that match an account and folder id, then recomputes
 * counters for that folder. request first looks for one matching thread. Only if that thread
 * exists does it run an update with the same filter and call CounterUpdater, which gets its DAO
 * access and undo hook from DaoAccessor. The response holds the number of rows updated.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.CounterUpdater;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MetaThread;

public class UpdateMetaThreadsDbCmd extends DatabaseCommand<UpdateMetaThreadsDbCmd.UpdateMetaThreadsParams, MetaThread, Integer> {

    public UpdateMetaThreadsDbCmd(Context context, UpdateMetaThreadsParams params) {
        super(context, MetaThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        // Stays 0 when no thread matches, and in that case no counters are recomputed either.
        int resultCount = 0;
        MetaThread metathread = findThread(dao);
        if (metathread != null) {
            UpdateBuilder<MetaThread, Integer> updateBuilder = dao.updateBuilder();
            // Uses the same filter as the lookup, so every matching row is reset, not only the one
            // found.
            applyFilter(updateBuilder);
            updateBuilder.updateColumnValue("new_emails_count", 0);
            resultCount = updateBuilder.update();
            // Runs only after the update, using the folder id of the thread found before it.
            new CounterUpdater(new DaoAccessor(), getParams().getAccount(), metathread.getFolderId(), getContext()).update();
        }
        return new AsyncDbHandler.CommonResponse<MetaThread, Integer>(resultCount);
    }

    private MetaThread findThread(Dao<MetaThread, Integer> dao) throws SQLException {
        QueryBuilder<MetaThread, Integer> qb = dao.queryBuilder();
        applyFilter(qb);
        return qb.queryForFirst();
    }

    /**
     * Typed as StatementBuilder so one filter serves both the query builder and the update
     * builder.
     */
    private void applyFilter(StatementBuilder<MetaThread, Integer> qb) throws SQLException {
        qb.where()
                .eq("account", getParams().getAccount())
                .and()
                .eq("folder_id", getParams().getFolderId());
    }

    /**
     * Gives CounterUpdater this command's DAOs and saves no undo.
     */
    private class DaoAccessor implements CounterUpdater.DaoCallback {

        @Override
        public <T> Dao<T, Integer> getDao(Class<T> tClass) {
            return UpdateMetaThreadsDbCmd.this.getDao(tClass);
        }

        @Override
        public <V> void saveUndo(String tableCondition, Class<V> tClass, QueryBuilder<V, ?> qb) throws SQLException {
        }
    }

    /**
     * equals and hashCode cover both the account and the folder id, and each may be null.
     */
    public static class UpdateMetaThreadsParams {
        private final String account;
        private final Long folderId;

        public UpdateMetaThreadsParams(String account, Long folderId) {
            this.account = account;
            this.folderId = folderId;
        }

        public String getAccount() {
            return account;
        }

        public Long getFolderId() {
            return folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UpdateMetaThreadsParams)) return false;

            UpdateMetaThreadsParams that = (UpdateMetaThreadsParams) o;

            if (account != null ? !account.equals(that.account) : that.account != null) return false;
            if (folderId != null ? !folderId.equals(that.folderId) : that.folderId != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            // Combines the two with the multiplier 31: an account hash of 5 and a folder hash of 7
            // give 31 * 5 + 7 = 162.
            result = 31 * result + (folderId != null ? folderId.hashCode() : 0);
            return result;
        }
    }
}
