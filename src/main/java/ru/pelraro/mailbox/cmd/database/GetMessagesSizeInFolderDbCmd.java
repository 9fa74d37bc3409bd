/*
 * Counts message rows that match both the account and the folder id from Params. It uses a COUNT
 * query, so no rows are loaded.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Counts the stored messages of one account in one folder.
 */
public class GetMessagesSizeInFolderDbCmd extends DatabaseCommand<GetMessagesSizeInFolderDbCmd.Params, MailMessage, Integer> {

    public GetMessagesSizeInFolderDbCmd(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        long count = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount()).and()
                .eq(MailMessage.COL_NAME_FOLDER, getParams().getFolderId()).countOf();
        // The long count is narrowed to int with a plain cast for the response.
        return new AsyncDbHandler.CommonResponse<>((int) count);
    }

    /**
     * Immutable pair of account and folder id. GetRepresentationsSizeInFolderDbCmd.Params extends
     * it to reuse the same two fields.
     */
    public static class Params {
        private final String mAccount;
        private final long mFolderId;

        public Params(String account, long folderId) {
            mAccount = account;
            mFolderId = folderId;
        }

        public String getAccount() {
            return mAccount;
        }

        public long getFolderId() {
            return mFolderId;
        }
    }
}
