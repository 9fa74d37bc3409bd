/*
 * Clears chosen bits of the "changes" column on thread representation rows with one SQL update
 * that ANDs the column with the inverted bitmask, and returns the number of rows updated. When the
 * params carry the representations as they were sent, only ids whose unread and flagged state
 * still match, or whose row is gone, are cleared. After the update each cleared id is dropped from
 * the dao's object cache and read again, so cached objects match the table.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ClearThreadsMarksDbCmd extends BaseThreadsDbCmd<ClearThreadsMarksDbCmd.ClearMarksParams> {

    public ClearThreadsMarksDbCmd(Context context, ClearMarksParams param) {
        super(context, param);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation,Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The update count is the whole result; the response carries no entities.
        int updatedRowsCount = updateChanges(dao);
        return new AsyncDbHandler.CommonResponse<>(updatedRowsCount);
    }

    private int updateChanges(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        Collection<Integer> ids = getParams().ids;
        if (getParams().sent != null) {
            // A thread marked again while its mark was on its way keeps its bits: the next sync sends it.
            ids = new HashSet<>();
            for (MailThreadRepresentation sent : getParams().sent) {
                MailThreadRepresentation now = dao.queryForId(sent.getId());
                // && binds tighter than ||, so an id is kept when the row is gone, or when both
                // unread and flagged still equal the sent values.
                if (now == null || now.isUnread() == sent.isUnread() && now.isFlagged() == sent.isFlagged()) {
                    ids.add(sent.getId());
                }
            }
            // When no id qualifies, no update runs and the result is 0.
            if (ids.isEmpty()) {
                return 0;
            }
        }
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = createUpdateBuilder(dao);
        // Without sent, these are the constructor's HashSet copy, so duplicate ids from the caller
        // appear once.
        updateBuilder.where().in("_id", ids);
        int updated = updateBuilder.update();
        // The cached rows still hold the bits they had: they are read again without them.
        for (Integer id : ids) {
            dao.getObjectCache().remove(MailThreadRepresentation.class, id);
            dao.queryForId(id);
        }
        return updated;
    }

    protected UpdateBuilder<MailThreadRepresentation, Integer> createUpdateBuilder(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = dao.updateBuilder();
        // Example: a bitmask value of 6 (binary 110) gives ~6 = -7, so the SQL is "changes & -7"
        // and a stored 7 (binary 111) becomes 1, leaving only bits outside the mask.
        int clearMask = ~getParams().bitmask.getValue();
        updateBuilder.updateColumnExpression("changes", String.format("%s & %d",
                updateBuilder.escapeColumnName("changes"),
                clearMask));
        return updateBuilder;
    }

    public static class ClearMarksParams {

        private final Collection<Integer> ids;
        private final ChangesBitmask bitmask;
        /** The representations as their marks were sent, or null: the ids are cleared whatever their state. */
        private final Collection<MailThreadRepresentation> sent;

        public ClearMarksParams(Collection<Integer> ids, ChangesBitmask bitmask) {
            this(ids, bitmask, null);
        }

        public ClearMarksParams(Collection<Integer> ids, ChangesBitmask bitmask, Collection<MailThreadRepresentation> sent) {
            // The ids are copied into a HashSet, so duplicates drop and later edits to the
            // caller's collection do not reach this command; sent is stored as given.
            this.ids = new HashSet<>(ids);
            this.bitmask = bitmask;
            this.sent = sent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final ClearMarksParams that = (ClearMarksParams) o;

            // equals and hashCode use ids and bitmask only, so params that differ only in sent
            // compare equal.
            return ids.equals(that.ids) && bitmask.equals(that.bitmask);
        }

        @Override
        public int hashCode() {
            int result = ids.hashCode();
            result = 31 * result + bitmask.hashCode();
            return result;
        }
    }

}
