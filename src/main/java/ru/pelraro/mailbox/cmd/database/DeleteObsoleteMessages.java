/*
 * Deletes one account's messages in one container whose _id is below a given last item id. The
 * container column name comes from the params, so the same command can match messages by different
 * container fields. It runs on the single executor named "DATABASE", first loads the matching rows
 * with a query, then deletes that list through the dao and returns the deleted count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

public class DeleteObsoleteMessages extends DatabaseCommand<DeleteObsoleteMessages.Params<?>, MailMessage, Integer> {

    public DeleteObsoleteMessages(Context context, DeleteObsoleteMessages.Params<?> param) {
        super(context, MailMessage.class, param);
    }

    private static final Log log = Log.getLog(DeleteObsoleteMessages.class);

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Sends this command to the executor named "DATABASE" instead of the default one.
        return executors.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        log.d("delete getContainerId: " + getParams().getContainerId() + " lastItemId: " + getParams().mLastItemId);
        // The rows are queried into memory first, and dao.delete removes exactly that loaded list.
        int result = dao.delete(
                queryBuilder.where().eq(getParams().mContainerField, getParams().getContainerId()).and()
                        .lt("_id", getParams().mLastItemId).and()
                        .eq("account", getParams().getAccount()).query());
        log.d("deleted count: " + result);
        return new AsyncDbHandler.CommonResponse<>(result);
    }

    public static class Params<ID> extends LoadMailsParams<ID> {
        private final String mLastItemId;
        private final String mContainerField;

        /**
         * Copies the load parameters, such as account and container id, and adds the cutoff id and
         * the container column name.
         */
        public Params(LoadMailsParams<ID> superParams, String lastItemId, String containerField) {
            super(superParams);
            mLastItemId = lastItemId;
            mContainerField = containerField;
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

            final Params<?> params = (Params<?>) o;

            // Null-safe: two null container fields are equal, one null and one set are not.
            if (mContainerField != null ? !mContainerField.equals(params.mContainerField) : params.mContainerField != null) {
                return false;
            }
            if (mLastItemId != null ? !mLastItemId.equals(params.mLastItemId) : params.mLastItemId != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Combines super hash, container field and last item id in that order, nulls as 0,
            // over the same fields equals checks.
            result = 31 * result + (mContainerField != null ? mContainerField.hashCode() : 0);
            result = 31 * result + (mLastItemId != null ? mLastItemId.hashCode() : 0);
            return result;
        }
    }
}
