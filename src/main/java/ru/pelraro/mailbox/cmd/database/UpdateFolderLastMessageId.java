/*
 * request writes one folder row, found by folder id and by the login of the params' profile. It
 * writes the synced flag, and also the last message id when one is given. Params extends
 * BaseParams, so the mailbox context takes part in equality and hashing next to the folder id, the
 * id and the force flag.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * After a merge, stores the newest added message id as the folder's last message id; a forced
 * update marks the folder synced even without a new id.
 */
public class UpdateFolderLastMessageId extends DatabaseCommand<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer> {

    public UpdateFolderLastMessageId(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        Params params = getParams();
        // With no id and no force nothing is written and the count is 0. For example, (null,
        // false) returns 0, (null, true) only sets synced, and ("abc", false) sets both columns.
        if (params.mLastMessageId == null && !params.mForceUpdate) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
        // Matching on the profile login as well as the folder id means a folder id shared by
        // several accounts only updates the current account's row.
        update.where().eq(MailBoxFolder.COL_NAME_ID, params.mFolderId).and()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, params.getMailboxContext().getProfile().getLogin());
        // A null id leaves the stored last message id as it is; it is not cleared.
        if (params.mLastMessageId != null) {
            update.updateColumnValue(MailBoxFolder.COL_NAME_LAST_MESSAGE_ID, params.mLastMessageId);
        }
        update.updateColumnValue(MailBoxFolder.COL_NAME_SYNCED, true);
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }

    public static class Params extends BaseParams {
        private final long mFolderId;
        private final String mLastMessageId;
        private final boolean mForceUpdate;

        public Params(MailboxContext mailboxContext, long folderId, String lastMessageId, boolean forceUpdate) {
            super(mailboxContext);
            mFolderId = folderId;
            mLastMessageId = lastMessageId;
            mForceUpdate = forceUpdate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because instanceof and super.equals are used, BaseParams decides how the mailbox
            // contexts compare.
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mFolderId == params.mFolderId && mForceUpdate == params.mForceUpdate
                    && (mLastMessageId != null ? mLastMessageId.equals(params.mLastMessageId) : params.mLastMessageId == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the high and low 32 bits of the long id with XOR, the same result as
            // Long.hashCode.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + (mLastMessageId != null ? mLastMessageId.hashCode() : 0);
            return 31 * result + (mForceUpdate ? 1 : 0);
        }
    }
}
