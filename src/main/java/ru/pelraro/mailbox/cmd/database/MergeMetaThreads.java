/*
 * Writes meta threads for one account, one row per account and folder id. Each received meta
 * thread is matched to a stored row by a separate query; on a match it takes that row's generated
 * id and is updated, otherwise it is inserted. On page 0 the account's stored rows whose folder id
 * is not among the received ones are deleted afterwards. The response holds the received list and
 * a MergeResult.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Stores the meta threads of the inbox: one row per account and folder, updated in place or
 * inserted. The first page carries them all, so then stored meta threads of other folders are
 * deleted.
 */
public class MergeMetaThreads extends MergeChunkToDb<MergeMetaThreads.MergeParams, MetaThread, Integer> {

    public MergeMetaThreads(Context context, MergeParams params) {
        super(context, MetaThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        List<Long> folderIds = new ArrayList<>();
        for (MetaThread metaThread : getParams().getData()) {
            metaThread.setAccount(account);
            folderIds.add(metaThread.getFolderId());
            // If several stored rows share this account and folder, only the first one returned is
            // updated and the others stay.
            MetaThread old = dao.queryBuilder().where().eq(MetaThread.COL_NAME_ACCOUNT, account).and()
                    .eq(MetaThread.COL_NAME_FOLDER_ID, metaThread.getFolderId()).queryForFirst();
            if (old != null) {
                // Taking the stored generated id makes the update rewrite the existing row rather
                // than miss it or leave a second row for the folder.
                metaThread.setGeneratedId(old.getGeneratedId());
                dao.update(metaThread);
            } else {
                dao.create(metaThread);
            }
        }
        if (getParams().mPage == 0) {
            DeleteBuilder<MetaThread, Integer> delete = dao.deleteBuilder();
            // Runs after the writes, so the folders just written are in folderIds and survive;
            // rows of other accounts are never touched.
            delete.where().eq(MetaThread.COL_NAME_ACCOUNT, account).and().notIn(MetaThread.COL_NAME_FOLDER_ID, folderIds);
            delete.delete();
        }
        return new AsyncDbHandler.CommonResponse<>(getParams().getData(), getParams().getData().size(), new MergeResult(true));
    }

    public static class MergeParams extends MergeChunkToDb.Params<MetaThread> {
        private final String mLastAddedMessageId;
        private final String mFirstAddedMessageId;
        private final int mPage;

        public MergeParams(List<MetaThread> metaThreads, String account, String lastAddedMessageId, String firstAddedMessageId, int page) {
            super(metaThreads, account);
            mLastAddedMessageId = lastAddedMessageId;
            mFirstAddedMessageId = firstAddedMessageId;
            mPage = page;
        }

        public String getLastAddedMessageId() {
            return mLastAddedMessageId;
        }

        public String getFirstAddedMessageId() {
            return mFirstAddedMessageId;
        }

        @Override
        public boolean equals(Object o) {
            // super.equals has already required the same class, so the cast holds; besides data
            // and account, only the page is compared, not the added message ids.
            if (!super.equals(o)) return false;
            return mPage == ((MergeParams) o).mPage;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mPage;
        }
    }
}
