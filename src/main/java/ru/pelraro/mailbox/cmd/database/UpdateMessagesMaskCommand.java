/*
 * Reads the account's messages with the given ids. For each one it computes a new changes bitmask
 * from the stored value, with one bit set or cleared, and writes it back through a separate UPDATE
 * keyed by account and id. When the bit is set the flagged column is written as well. Params only
 * carries the inputs and has no equals or hashCode of its own.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Sets or clears one bit of the local changes mask of the given messages; when the bit is set the
 * flagged state is stored with it. The count is the number of rows updated.
 */
public class UpdateMessagesMaskCommand extends DatabaseCommand<UpdateMessagesMaskCommand.Params, MailMessage, Integer> {

    public UpdateMessagesMaskCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        Params params = getParams();
        // Ids with no stored message are skipped, because only messages found here are updated; a
        // duplicate id in the array still matches its row once.
        List<MailMessage> messages = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, params.getLogin())
                .and().in(MailMessage.COL_NAME_ID, Arrays.asList(params.getIds()))
                .query();
        int count = 0;
        for (MailMessage message : messages) {
            // The Builder starts from the stored mask and changes only the bit at the index. For
            // example, stored 0b0101 with index 1 set gives 0b0111, and with index 0 cleared gives
            // 0b0100.
            int changes = new ChangesBitmask.Builder(message.getLocalChangesBitmask())
                    .setBit(params.getBitIndex(), params.isSet()).build().getValue();
            UpdateBuilder<MailMessage, Integer> update = dao.updateBuilder();
            update.updateColumnValue(MailMessage.COL_NAME_CHANGES, changes);
            // Only setting the bit writes the flagged value; clearing the bit keeps whatever
            // flagged value is stored.
            if (params.isSet()) {
                update.updateColumnValue(MailMessage.COL_NAME_FLAGGED, params.isFlagged());
            }
            // The account is matched again beside the id, as the query above did, so a message id
            // repeated in another account is left alone.
            update.where().eq(MailMessage.COL_NAME_ACCOUNT, params.getLogin())
                    .and().eq(MailMessage.COL_NAME_ID, message.getId());
            count += update.update();
        }
        return new AsyncDbHandler.CommonResponse<>(count);
    }

    public static class Params {
        private final String mLogin;
        private final int mBitIndex;
        private final String[] mIds;
        private final boolean mSet;
        private final boolean mFlagged;

        /**
         * The ids array is kept by reference, not copied.
         */
        public Params(String login, int bitIndex, String[] ids, boolean set, boolean flagged) {
            mLogin = login;
            mBitIndex = bitIndex;
            mIds = ids;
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

        public boolean isSet() {
            return mSet;
        }

        public boolean isFlagged() {
            return mFlagged;
        }
    }
}
