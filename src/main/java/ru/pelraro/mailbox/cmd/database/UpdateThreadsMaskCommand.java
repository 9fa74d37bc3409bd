/*
 * Works in two steps. A subquery picks the generated ids of the account's threads that have the
 * given ids, and then the representations in one folder that point at those threads are loaded.
 * Each representation has its changes mask rebuilt with one bit set or cleared and its changes
 * payload rewritten, through an UPDATE keyed by its own id. The changed-row counts are summed into
 * the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Sets or clears one bit of the local changes mask of the given threads' representations in a
 * folder; when the bit is set and the threads are flagged, the folder is recorded in the changes
 * payload. The count is the number of rows updated.
 */
public class UpdateThreadsMaskCommand extends DatabaseCommand<UpdateThreadsMaskCommand.Params, MailThreadRepresentation, Integer> {

    public UpdateThreadsMaskCommand(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        Params params = getParams();
        // This builder is never run on its own; it becomes an IN subquery that selects only the
        // generated id column, which is what the representation's thread column is compared with.
        QueryBuilder<MailThread, Integer> threads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        threads.selectColumns(MailThread.COL_NAME_GENERATED_ID)
                .where().eq(MailThread.COL_NAME_ACCOUNT, params.getLogin())
                .and().in(MailThread.COL_NAME_ID, Arrays.asList(params.getIds()));
        // Limiting the query to the folder means a thread shown in several folders only has its
        // representation in this folder changed.
        List<MailThreadRepresentation> representations = dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, params.getFolderId())
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threads)
                .query();
        int count = 0;
        for (MailThreadRepresentation representation : representations) {
            // The Builder starts from the stored mask and changes only the bit at the index; for
            // example, stored 0b0001 with index 2 set gives 0b0101.
            int changes = new ChangesBitmask.Builder(representation.getLocalChangesBitmask())
                    .setBit(params.getBitIndex(), params.isSet()).build().getValue();
            UpdateBuilder<MailThreadRepresentation, Integer> update = dao.updateBuilder();
            update.updateColumnValue(MailThreadRepresentation.COL_NAME_CHANGES, changes);
            // The payload is overwritten, not appended to. For example, folder 5 set and flagged
            // stores "5;", while clearing the bit or setting it unflagged stores an empty string,
            // dropping any earlier payload.
            update.updateColumnValue(MailThreadRepresentation.COL_NAME_CHANGES_PAYLOAD,
                    params.isSet() && params.isFlagged() ? params.getFolderId() + ";" : "");
            // The row is keyed only by the representation's id, which the query above already
            // limited to this account's threads and this folder.
            update.where().eq(MailThreadRepresentation.COL_NAME_ID, representation.getId());
            count += update.update();
        }
        return new AsyncDbHandler.CommonResponse<>(count);
    }

    public static class Params {
        private final String mLogin;
        private final int mBitIndex;
        private final String[] mIds;
        private final long mFolderId;
        private final boolean mSet;
        private final boolean mFlagged;

        /**
         * The ids array is kept by reference, not copied.
         */
        public Params(String login, int bitIndex, String[] ids, long folderId, boolean set, boolean flagged) {
            mLogin = login;
            mBitIndex = bitIndex;
            mIds = ids;
            mFolderId = folderId;
            mSet = set;
            mFlagged = flagged;
        }

        public String getLogin() {
            return mLogin;
        }

        public int getBitIndex() {
            return mBitIndex;
        }

        public String[] getIds() {
            return mIds;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public boolean isSet() {
            return mSet;
        }

        public boolean isFlagged() {
            return mFlagged;
        }
    }
}
