package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Stores folders the server sent for an account (its folder list, or the folder of a list page):
 * known folders are updated and new ones inserted. The response lists the stored folders and
 * carries a MergeResult.
 */
public class MergeFolders extends MergeChunkToDb<MergeChunkToDb.Params<MailBoxFolder>, MailBoxFolder, Integer> {

    public MergeFolders(Context context, MergeChunkToDb.Params<MailBoxFolder> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        List<MailBoxFolder> stored = isFolderList() ? new ArrayList<MailBoxFolder>() : dao.queryForEq(MailBoxFolder.COL_NAME_ACCOUNT, account);
        int place = 0;
        for (MailBoxFolder folder : getParams().getData()) {
            folder.setAccountName(account);
            // Only the folder list tells a folder's place in it: a page's folder keeps the stored one.
            if (isFolderList()) {
                folder.setIndex(place++);
            }
            for (MailBoxFolder row : stored) {
                if (row.getId().equals(folder.getId())) {
                    folder.setIndex(row.getIndex());
                }
            }
        }
        List<MailBoxFolder> folders = mergeAccountRows(dao, getParams().getData(), account,
                MailBoxFolder.COL_NAME_ID, MailBoxFolder.COL_NAME_ACCOUNT, isCompleteList());
        return new AsyncDbHandler.CommonResponse<>(folders, folders.size(), new MergeResult(true));
    }

    /**
     * Whether the folders are the server's whole list, so stored folders it no longer lists are
     * deleted; the folder of a list page is not.
     */
    protected boolean isCompleteList() {
        return false;
    }

    /**
     * Whether the folders are the server's folder list, in its order: each takes its place as its index.
     */
    protected boolean isFolderList() {
        return false;
    }
}
