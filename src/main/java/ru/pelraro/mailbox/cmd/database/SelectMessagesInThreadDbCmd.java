/*
 * Loads up to a limit of messages from one mail thread of one account and returns them as a list
 * response. Rows are sorted by is_new descending, then by _id descending. The filter lives in
 * addWhereClause, which subclasses can override while keeping the ordering and limit set in
 * request. SelectMessagesInThreadParams is a value object whose equality and hash use the account,
 * thread id and limit.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMessagesInThreadDbCmd extends BaseThreadsAndMailsDbCmd<SelectMessagesInThreadDbCmd.SelectMessagesInThreadParams, MailMessage, String> {
    public SelectMessagesInThreadDbCmd(Context context, SelectMessagesInThreadParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage,String> dao) throws SQLException {
        // false means descending, so higher is_new values come first and ties are broken by the
        // larger _id. The int limit is widened to long for the query builder.
        final QueryBuilder<MailMessage,String> builder = dao.queryBuilder()
                .orderBy("is_new", false)
                .orderBy("_id", false)
                .limit((long) getParams().limit);
        final Where<MailMessage, String> where = builder.where();
        addWhereClause(where);
        return new AsyncDbHandler.CommonResponse<MailMessage, String>(builder.query());
    }

    /**
     * Requires both the account and the mail_thread_id to match. The outer class reads the nested
     * params' private fields directly.
     */
    protected void addWhereClause(Where<MailMessage, String> where) throws SQLException {
        where.eq("account", getParams().account)
                .and()
                .eq("mail_thread_id", getParams().mailThreadId);
    }

    public static class SelectMessagesInThreadParams {

        private final String account;
        private final String mailThreadId;
        private final int limit;

        public SelectMessagesInThreadParams(String account, String threadId, int limit) {
            this.account = account;
            mailThreadId = threadId;
            this.limit = limit;
        }

        /**
         * All three fields are compared, and account and mailThreadId are dereferenced without
         * null checks. Both must therefore be non-null for equals and hashCode to work.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectMessagesInThreadParams params = (SelectMessagesInThreadParams) o;

            if (limit != params.limit) return false;
            if (!account.equals(params.account)) return false;
            return mailThreadId.equals(params.mailThreadId);
        }

        public String getAccount() {
            return account;
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + mailThreadId.hashCode();
            result = 31 * result + limit;
            return result;
        }
    }
}
