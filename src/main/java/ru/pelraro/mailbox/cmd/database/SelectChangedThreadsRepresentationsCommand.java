/*
 * Returns the representations whose changes column is non-zero, limited to one account.
 * Representations have no account column, so a subquery selects the generated ids of the account's
 * threads and the representations are matched on their thread foreign key. Each row found is then
 * refreshed from the database before being returned.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Returns the thread representations of an account that carry local changes not yet sent.
 */
public class SelectChangedThreadsRepresentationsCommand extends DatabaseCommand<SelectChangedThreadsRepresentationsCommand.Params,
        MailThreadRepresentation, String> {

    public SelectChangedThreadsRepresentationsCommand(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, String> request(Dao<MailThreadRepresentation, String> dao) throws SQLException {
        // The thread DAO is fetched from the command because the command's own DAO covers only
        // representations.
        QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        // Only the generated id column is selected, since the IN clause needs a single column.
        accountThreads.selectColumns(MailThread.COL_NAME_GENERATED_ID)
                .where().eq(MailThread.COL_NAME_ACCOUNT, getParams().getLogin());
        // Same rule as SelectOfflineChangesCount: a representation counts when changes is non-zero.
        List<MailThreadRepresentation> representations = dao.queryBuilder().where()
                .ne(MailThreadRepresentation.COL_NAME_CHANGES, 0)
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .query();
        // The shared object cache hands back the objects it holds; rows changed by update
        // statements since are read again into them.
        for (MailThreadRepresentation item : representations) {
            // One extra read per row, so the cost grows with the number of changed
            // representations.
            dao.refresh(item);
        }
        return new AsyncDbHandler.CommonResponse<>(representations, representations.size());
    }

    public static class Params {
        /**
         * Login of the account whose threads limit the query.
         */
        private final String mLogin;

        public Params(String login) {
            mLogin = login;
        }

        public String getLogin() {
            return mLogin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            // Null-safe: two params with null logins are equal, and hashCode gives 0 for a null
            // login.
            return mLogin != null ? mLogin.equals(params.mLogin) : params.mLogin == null;
        }

        @Override
        public int hashCode() {
            return mLogin != null ? mLogin.hashCode() : 0;
        }
    }
}
