package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Merges the server's whole folder list like MergeFolders, dropping the folders it no longer
 * lists, but the response lists only the folders that are new or whose counters or last-modified
 * marks differ from the stored ones.
 */
public class MergeFoldersGetChanged extends MergeFolders {

    public MergeFoldersGetChanged(Context context, MergeChunkToDb.Params<MailBoxFolder> params) {
        super(context, params);
    }

    @Override
    protected boolean isCompleteList() {
        return true;
    }

    @Override
    protected boolean isFolderList() {
        return true;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // The values are copied: the rows read here are the cached objects that the merge updates.
        Map<Long, long[]> before = new HashMap<>();
        for (MailBoxFolder folder : dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getAccount()).query()) {
            before.put(folder.getId(), new long[] {folder.getMessagesCount(),
                    folder.getUnreadMessagesCount(), folder.getServerLastModified(),
                    folder.getThreadsLastModified()});
        }
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> merged = super.request(dao);
        List<MailBoxFolder> changed = new ArrayList<>();
        for (MailBoxFolder folder : merged.getList()) {
            long[] old = before.get(folder.getId());
            if (old == null
                    || old[0] != folder.getMessagesCount()
                    || old[1] != folder.getUnreadMessagesCount()
                    || old[2] != folder.getServerLastModified()
                    || old[3] != folder.getThreadsLastModified()) {
                changed.add(folder);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(changed, changed.size(), merged.getObj());
    }
}
