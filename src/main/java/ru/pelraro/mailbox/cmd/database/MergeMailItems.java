package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.eventcache.descriptor.MessageDescriptor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Merges a page of messages of one container (a folder or a thread) into the local store: stored
 * messages are updated, new ones inserted, and stored messages the server no longer lists within
 * the page's id range deleted (on the first page also those above it, on a complete list all
 * others). The response object is a MergeResult.
 */
public abstract class MergeMailItems extends MergeChunkToDb<MergeMailItems.Params<?>, MailMessage, Integer> {

    public MergeMailItems(Context context, Params<?> params) {
        super(context, MailMessage.class, params);
    }

    /**
     * The message column holding the container id.
     */
    protected abstract String getContainerColumn();

    /**
     * Binds an incoming message to the container before it is stored.
     */
    protected abstract void bindToContainer(MailMessage message);

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        Params<?> params = getParams();
        String account = params.getAccount();
        List<MailMessage> stored = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, account).and()
                .eq(getContainerColumn(), params.getLoadParams().getContainerId())
                .query();
        Map<String, MailMessage> storedById = new HashMap<>();
        for (MailMessage row : stored) {
            storedById.put(row.getId(), row);
        }
        MergeInfo info = new MergeInfo();
        Set<String> chunkIds = new HashSet<>();
        String maxId = null;
        String minId = null;
        String lastAdded = null;
        boolean overlaps = false;
        boolean changed = false;
        for (MailMessage item : params.getData()) {
            item.setAccountName(account);
            bindToContainer(item);
            chunkIds.add(item.getId());
            maxId = maxId == null || item.getId().compareTo(maxId) > 0 ? item.getId() : maxId;
            minId = minId == null || item.getId().compareTo(minId) < 0 ? item.getId() : minId;
            MailMessage old = storedById.get(item.getId());
            if (old == null) {
                // The message may be stored in another container of the account.
                old = dao.queryBuilder().where().eq(MailMessage.COL_NAME_ID, item.getId()).and()
                        .eq(MailMessage.COL_NAME_ACCOUNT, account).queryForFirst();
            } else {
                overlaps = true;
            }
            if (old != null) {
                changed |= updateStored(getContext(), dao, item, old);
                info.mUpdated++;
            } else {
                dao.create(item);
                info.mInserted++;
                lastAdded = lastAdded == null || item.getId().compareTo(lastAdded) > 0 ? item.getId() : lastAdded;
            }
        }
        List<Integer> obsolete = new ArrayList<>();
        for (MailMessage row : stored) {
            String id = row.getId();
            if (chunkIds.contains(id)) {
                continue;
            }
            boolean inRange = minId != null && id.compareTo(minId) > 0 && id.compareTo(maxId) < 0;
            boolean aboveFirstPage = params.isFirstPage() && (maxId == null || id.compareTo(maxId) > 0);
            if (params.isCompleteList() || inRange || aboveFirstPage) {
                obsolete.add(row.getGeneratedId());
            }
        }
        if (!obsolete.isEmpty()) {
            info.mDeleted = dao.deleteIds(obsolete);
        }
        // A stored row is updated in place, which tells no list: the account's lists read them again.
        if (changed) {
            CommonDataManager.from(getContext()).notifyResourceChanged(MailMessage.getContentUri(account));
        }
        boolean merged = overlaps || stored.isEmpty() || params.getData().isEmpty() || params.getOffset() == 0;
        boolean hasChanges = info.mInserted > 0 || info.mDeleted > 0;
        MergeResult result = new MergeResult(hasChanges, lastAdded, params.isFirstPage() && hasChanges, info, merged);
        return new AsyncDbHandler.CommonResponse<>(params.getData(), params.getData().size(), result);
    }

    /**
     * Writes a letter over its stored row, keeping what keepLocalChanges keeps, and tells whether the
     * row changed. The cached copy is filed in the header cache's index under the marks it had: a
     * changed one is dropped before the update and the updated letter filed under its new ones, as
     * one change of the cache, so a list reads the letter before or after, never missing.
     */
    public static boolean updateStored(Context context, Dao<MailMessage, Integer> dao, MailMessage item, MailMessage old)
            throws SQLException {
        item.setGeneratedId(old.getGeneratedId());
        keepLocalChanges(item, old);
        boolean rowChanged = !new MessageDescriptor().equals(old, item);
        DoubledObjectCache cache = CommonDataManager.from(context).getOriginalCache();
        cache.lockNotification();
        try {
            if (rowChanged) {
                dao.getObjectCache().remove(MailMessage.class, item.getGeneratedId());
            }
            dao.update(item);
            if (rowChanged) {
                dao.getObjectCache().put(MailMessage.class, item.getGeneratedId(), item);
            }
        } finally {
            cache.unLockNotification();
        }
        return rowChanged;
    }

    /**
     * A stored row keeps its content flag and a snippet the server's letter lacks; one whose changes
     * are not sent yet keeps them and the marks they set (the unread state, the flag, the folder),
     * as MailsMergerDelegate does.
     */
    private static void keepLocalChanges(MailMessage item, MailMessage old) {
        item.setHasContent(old.hasContent());
        if (TextUtils.isEmpty(item.getSnippet())) {
            item.setSnippet(old.getSnippet());
        }
        ChangesBitmask bits = new ChangesBitmask.Builder(old.getLocalChangesBitmask()).build();
        item.setLocalChangesBitmask(old.getLocalChangesBitmask());
        if (bits.getBit(ChangesBitmask.READ_UNREAD_BIT_INDEX)) {
            item.setUnread(old.isUnread());
        }
        if (bits.getBit(ChangesBitmask.FLAG_UNFLAG_BIT_INDEX)) {
            item.setFlagged(old.isFlagged());
        }
        if (bits.getBit(ChangesBitmask.SPAM_NOSPAM_BIT_INDEX) || bits.getBit(ChangesBitmask.MOVE_BIT_INDEX)
                || bits.getBit(ChangesBitmask.UNSUBSCRIBE_BIT_INDEX)) {
            item.setFolderId(old.getFolderId());
        }
    }

    /**
     * A page of messages and the load it answers.
     */
    public static class Params<ID> extends MergeChunkToDb.Params<MailMessage> {
        private final LoadMailsParams<ID> mLoadParams;
        private final int mOffset;
        private final boolean mFirstPage;
        private final boolean mCompleteList;

        public Params(List<MailMessage> items, LoadMailsParams<ID> params, int offset) {
            this(items, params, offset, false, false);
        }

        public Params(List<MailMessage> items, LoadMailsParams<ID> params, int offset, boolean firstPage, boolean completeList) {
            super(items, params.getAccount());
            mLoadParams = params;
            mOffset = offset;
            mFirstPage = firstPage;
            mCompleteList = completeList;
        }

        public LoadMailsParams<ID> getLoadParams() {
            return mLoadParams;
        }

        public int getOffset() {
            return mOffset;
        }

        public boolean isFirstPage() {
            return mFirstPage;
        }

        public boolean isCompleteList() {
            return mCompleteList;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params<?> params = (Params<?>) o;
            return mOffset == params.mOffset && mFirstPage == params.mFirstPage && mCompleteList == params.mCompleteList
                    && mLoadParams.equals(params.mLoadParams);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mLoadParams.hashCode();
            result = 31 * result + mOffset;
            result = 31 * result + (mFirstPage ? 1 : 0);
            return 31 * result + (mCompleteList ? 1 : 0);
        }
    }

    /**
     * A page of a sync: whether it is the first page or the whole list, and the bounds of the
     * ids it added.
     */
    public static class MergeParams<ID> extends Params<ID> {
        private final String mFirstAddedMessageId;
        private final String mLastAddedMessageId;

        public MergeParams(List<MailMessage> items, LoadMailsParams<ID> params, boolean firstPage, boolean completeList,
                           String firstAddedMessageId, String lastAddedMessageId) {
            super(items, params, params.getOffset(), firstPage, completeList);
            mFirstAddedMessageId = firstAddedMessageId;
            mLastAddedMessageId = lastAddedMessageId;
        }

        public String getFirstAddedMessageId() {
            return mFirstAddedMessageId;
        }

        public String getLastAddedMessageId() {
            return mLastAddedMessageId;
        }
    }

    /**
     * How many rows a merge inserted, updated and deleted.
     */
    public static class MergeInfo {
        private int mInserted;
        private int mUpdated;
        private int mDeleted;

        MergeInfo() {
        }

        MergeInfo(int inserted, int updated, int deleted) {
            mInserted = inserted;
            mUpdated = updated;
            mDeleted = deleted;
        }

        public int getInserted() {
            return mInserted;
        }

        public int getUpdated() {
            return mUpdated;
        }

        public int getDeleted() {
            return mDeleted;
        }

        @Override
        public String toString() {
            return "MergeInfo{inserted=" + mInserted + ", updated=" + mUpdated + ", deleted=" + mDeleted + "}";
        }
    }

    /**
     * Outcome of a message merge: whether rows were added or removed, the newest added id, and
     * whether the folder row must be refreshed.
     */
    public static class MergeResult extends ru.pelraro.mailbox.cmd.database.MergeResult {
        private final boolean mHasChanges;
        private final String mLastAddedMessageId;
        private final boolean mNeedsFolderUpdate;
        private final MergeInfo mMergeInfo;

        public MergeResult(boolean hasChanges, String lastAddedMessageId, boolean needsFolderUpdate, MergeInfo mergeInfo) {
            this(hasChanges, lastAddedMessageId, needsFolderUpdate, mergeInfo, true);
        }

        public MergeResult(boolean hasChanges, String lastAddedMessageId, boolean needsFolderUpdate, MergeInfo mergeInfo, boolean merged) {
            super(merged);
            mHasChanges = hasChanges;
            mLastAddedMessageId = lastAddedMessageId;
            mNeedsFolderUpdate = needsFolderUpdate;
            mMergeInfo = mergeInfo;
        }

        public boolean hasChanges() {
            return mHasChanges;
        }

        public String getLastAddedMessageId() {
            return mLastAddedMessageId;
        }

        public boolean needsFolderUpdate() {
            return mNeedsFolderUpdate;
        }

        public MergeInfo getMergeInfo() {
            return mMergeInfo;
        }
    }
}
