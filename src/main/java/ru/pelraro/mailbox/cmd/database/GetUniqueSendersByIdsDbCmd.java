/*
 * Runs one distinct query that selects only the sender column of message rows. It then drops null
 * senders and keeps first-seen order in a set before copying the set into a list. Params copies
 * the id lists on construction and defines value equality over all four fields.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Collects the distinct senders of the given messages and of the messages of the given threads in
 * the folder, for one account. The response object is the collection of sender strings.
 */
public class GetUniqueSendersByIdsDbCmd extends DatabaseCommand<GetUniqueSendersByIdsDbCmd.Params, MailMessage, Integer> {

    public GetUniqueSendersByIdsDbCmd(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        Params params = getParams();
        // distinct plus selectColumns makes the database return one row per sender value, with
        // only that field filled in on each MailMessage.
        QueryBuilder<MailMessage, Integer> query = dao.queryBuilder()
                .distinct()
                .selectColumns(MailMessage.COL_NAME_FROM);
        // The condition is account = login AND (id IN messageIds OR (thread id IN threadIds AND
        // folder = folderId)). The folder applies only to thread matches, so listed messages count
        // from any folder.
        Where<MailMessage, Integer> where = query.where();
        where.and(
                where.eq(MailMessage.COL_NAME_ACCOUNT, params.mLogin),
                where.or(
                        where.in(MailMessage.COL_NAME_ID, params.mMessageIds),
                        where.and(
                                where.in(MailMessage.COL_NAME_MAIL_THREAD_ID, params.mThreadIds),
                                where.eq(MailMessage.COL_NAME_FOLDER, params.mFolderId))));
        // LinkedHashSet drops any repeats left after the query and keeps the order in which rows
        // came back.
        Collection<String> senders = new LinkedHashSet<>();
        for (MailMessage message : query.query()) {
            if (message.getFrom() != null) {
                senders.add(message.getFrom());
            }
        }
        // The (Object) cast picks the constructor overload for a plain response object, since the
        // list holds strings rather than MailMessage rows.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>((Object) new ArrayList<>(senders));
    }

    public static class Params {
        private final String mLogin;
        private final long mFolderId;
        private final List<String> mMessageIds;
        private final List<String> mThreadIds;

        public Params(String login, long folderId, List<String> messageIds, List<String> threadIds) {
            mLogin = login;
            mFolderId = folderId;
            // Copies of both lists are stored, so later changes to the caller's lists do not alter
            // the query or equality. A null list fails here.
            mMessageIds = new ArrayList<>(messageIds);
            mThreadIds = new ArrayList<>(threadIds);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params that = (Params) o;
            return mFolderId == that.mFolderId && mMessageIds.equals(that.mMessageIds)
                    && mThreadIds.equals(that.mThreadIds)
                    && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            int result = mLogin != null ? mLogin.hashCode() : 0;
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + mMessageIds.hashCode();
            return 31 * result + mThreadIds.hashCode();
        }
    }
}
