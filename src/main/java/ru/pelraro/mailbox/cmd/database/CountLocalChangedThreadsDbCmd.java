/*
 * Counts thread representation rows of one account whose "changes" value is nonzero, the bits that
 * ClearThreadsMarksDbCmd clears. One COUNT query restricts the mail_thread column to the subquery
 * of the account's threads from getAccountThreadsQuery, so no rows are loaded.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class CountLocalChangedThreadsDbCmd extends BaseThreadsDbCmd<CountLocalChangedThreadsDbCmd.AccountParams> {

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation,Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        long count = dao.queryBuilder().where()
                .ne("changes", 0).and()
                .in("mail_thread", getAccountThreadsQuery(getParams().account)).countOf();
        // countOf yields a long that is narrowed to int for the response.
        return new AsyncDbHandler.CommonResponse<>((int)count);
    }

    public CountLocalChangedThreadsDbCmd(Context context, AccountParams params) {
        super(context, params);
    }

    /**
     * Value object for the account name; equality and hash use only that name.
     */
    public static class AccountParams {
        private final String account;

        public AccountParams(String account) {
            this.account = account;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final AccountParams that = (AccountParams) o;

            return account.equals(that.account);
        }

        @Override
        public int hashCode() {
            return account.hashCode();
        }
    }

}
