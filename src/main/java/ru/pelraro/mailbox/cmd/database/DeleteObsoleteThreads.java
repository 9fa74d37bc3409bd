/*
 * Removes obsolete threads of one account in two deletes. First it drops the representations, in
 * one folder, of that account's threads whose "last" value is below the last item id, by matching
 * mail_thread against a subquery of account thread ids. Then it deletes the account's MailThread
 * rows that meet MergeThreadsDelegate.OBSOLETE_THREADS_CONDITION. It runs on the single "DATABASE"
 * executor, and the count returned covers thread rows only.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class DeleteObsoleteThreads extends DatabaseCommand<DeleteObsoleteThreads.Params, MailThread, Integer> {

    /**
     * Field initializers run after the superclass constructor returns and before this
     * constructor's body, so this dao is fetched then.
     */
    protected final Dao<MailThreadRepresentation, Integer> threadRepresentationDao = getDao(MailThreadRepresentation.class);
    public DeleteObsoleteThreads(Context context, final DeleteObsoleteThreads.Params param) {
        super(context, MailThread.class, param);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) throws SQLException {

        QueryBuilder<MailThread, Integer> queryBuilder = dao.queryBuilder();
        // Only the id column is selected, so the builder can serve as the subquery for the IN
        // condition.
        queryBuilder.selectColumns("id")
                .where().eq("account", getParams().getAccount());

        final DeleteBuilder<MailThreadRepresentation, Integer> repDeleteBuilder = threadRepresentationDao.deleteBuilder();
        repDeleteBuilder.where().in("mail_thread", queryBuilder).and()
                .eq("folder_id", getParams().getContainerId()).and()
                .lt("last", getParams().mLastItemId);

        // The representation delete count is not kept; only the thread delete count reaches the
        // response.
        threadRepresentationDao.delete(repDeleteBuilder.prepare());

        final DeleteBuilder<MailThread, Integer> deleteBuilder = dao.deleteBuilder();
        // The raw SQL condition is added after the account check and ANDed with it.
        deleteBuilder.where().eq("account", getParams().getAccount()).and()
                .raw(MergeThreadsDelegate.OBSOLETE_THREADS_CONDITION);

        // Despite its name, this counts deleted MailThread rows, not representations.
        final int repCount = dao.delete(deleteBuilder.prepare());
        return new AsyncDbHandler.CommonResponse<>(repCount);
    }

    /**
     * The container id from LoadMailsParams<Long> is the folder_id value matched in the
     * representation delete.
     */
    public static class Params extends LoadMailsParams<Long> {
        private final String mLastItemId;


        public Params(LoadMailsParams<Long> superParams, String lastItemId) {
            super(superParams);
            mLastItemId = lastItemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            final Params params = (Params) o;

            if (mLastItemId != null ? !mLastItemId.equals(params.mLastItemId) : params.mLastItemId != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result +  (mLastItemId != null ? mLastItemId.hashCode() : 0);
            return result;
        }
    }

}
