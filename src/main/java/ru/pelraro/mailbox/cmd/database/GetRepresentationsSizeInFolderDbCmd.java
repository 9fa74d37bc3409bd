/*
 * Counts representation rows filtered by folder id and by an account subquery built in the base
 * class, then narrows the long count to int.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Counts the thread representations of one folder whose thread belongs to the account.
 */
public class GetRepresentationsSizeInFolderDbCmd extends BaseThreadsAndMailsDbCmd<GetRepresentationsSizeInFolderDbCmd.Params,
        MailThreadRepresentation, Integer> {

    public GetRepresentationsSizeInFolderDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // A representation counts only when its folder matches and the EXISTS subquery from
        // buildAccountQuery finds at least one row. COUNT is used, so no rows are loaded.
        long count = dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getFolderId())
                .and().exists(buildAccountQuery(getParams().getAccount()))
                .countOf();
        return new AsyncDbHandler.CommonResponse<>((int) count);
    }

    /**
     * Adds nothing to the parent class and only gives this command its own parameter type.
     */
    public static class Params extends GetMessagesSizeInFolderDbCmd.Params {

        public Params(String account, long folderId) {
            super(account, folderId);
        }
    }
}
