package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Stores the server's folder list of an account: known folders are updated, new ones inserted and
 * folders missing from the list deleted. The response lists the stored folders and carries a
 * MergeResult.
 */
public class MergeFolders extends MergeChunkToDb<MergeChunkToDb.Params<MailBoxFolder>, MailBoxFolder, Integer> {

    public MergeFolders(Context context, MergeChunkToDb.Params<MailBoxFolder> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        for (MailBoxFolder folder : getParams().getData()) {
            folder.setAccountName(account);
        }
        List<MailBoxFolder> folders = mergeAccountRows(dao, getParams().getData(), account,
                MailBoxFolder.COL_NAME_ID, MailBoxFolder.COL_NAME_ACCOUNT);
        return new AsyncDbHandler.CommonResponse<>(folders, folders.size(), new MergeResult(true));
    }
}
