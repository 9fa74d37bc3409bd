/*
 * Loads up to a limit of MailThreadRepresentation rows for one folder id, newest date first, as a
 * list response. Rows are kept only while the EXISTS subquery built by buildAccountQuery for the
 * params account returns rows. SelectThreadsInFolderParams adds the limit to the id and account
 * held by CommandParams.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectThreadsInFolderDbCmd extends BaseThreadsAndMailsDbCmd<SelectThreadsInFolderDbCmd.SelectThreadsInFolderParams,
        MailThreadRepresentation, Integer> {

    public SelectThreadsInFolderDbCmd(Context context, SelectThreadsInFolderParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Call order on the builder does not matter. The limit, ORDER BY date descending, folder
        // filter and EXISTS clause all end up in the one SELECT.
        final List<MailThreadRepresentation> representations = dao.queryBuilder().limit((long) getParams().getLimit())
                .orderBy("date", false)
                .where().eq("folder_id", getParams().getParams())
                .and().exists(buildAccountQuery(getParams().getAccount()))
                .query();

        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(representations);
    }

    /**
     * The id is the folder id matched against folder_id.
     */
    public static class SelectThreadsInFolderParams extends CommandParams<Long> {
        private final int limit;

        public SelectThreadsInFolderParams(Long id, String account, int limit) {
            super(id, account);
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }

        /**
         * The limit joins the CommandParams comparison. The same folder and account with different
         * limits give unequal params, and hashCode mixes the limit in the same way.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            SelectThreadsInFolderParams params = (SelectThreadsInFolderParams) o;

            return limit == params.limit;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + limit;
            return result;
        }
    }
}
