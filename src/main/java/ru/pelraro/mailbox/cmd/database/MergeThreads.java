/*
 * Merges one server page of threads of a folder into the local tables. request looks up each
 * thread by server id and account, reuses the stored generated id to update it or else creates it,
 * then does the same for each of its representations, keyed by thread and folder. While doing so
 * it records which representations of the page's folder it kept, and the lowest and highest
 * last-message ids among them. It then loads the account's stored representations of that folder
 * and deletes those not kept that fall inside that range, above it on a first page, or anywhere on
 * a complete list. The response carries the page, counts of inserted, updated and deleted rows,
 * and whether the page joined the stored list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Merges a page of threads into the local store: threads and their representations already
 * stored are updated, new ones inserted, and representations of the folder that the server no
 * longer lists within the page's range deleted (on the first page also those above it, on a
 * complete list all others). The response object is a MergeResult.
 */
public class MergeThreads extends MergeChunkToDb<MergeThreads.Params, MailThread, Integer> {

    public MergeThreads(Context context, Params params) {
        super(context, MailThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) throws SQLException {
        Params params = getParams();
        String account = params.getAccount();
        long folderId = params.mFolderId;
        // Representations live in their own table, so they are read and written through a second
        // DAO from the command.
        Dao<MailThreadRepresentation, Integer> representationDao = getDao(MailThreadRepresentation.class);

        int inserted = 0;
        int updated = 0;
        // Generated ids of this folder's representations seen in the page; a stored representation
        // of the folder missing from this set is a deletion candidate.
        Set<Integer> keptRepresentations = new HashSet<>();
        // maxLast and minLast bound the last-message ids of this folder's representations in the
        // page, compared as strings; for "m05", "m09", "m07" they end as "m09" and "m05".
        // lastAdded is the greatest such id among newly created ones.
        String maxLast = null;
        String minLast = null;
        String lastAdded = null;
        for (MailThread thread : params.getData()) {
            thread.setAccountName(account);
            // The server id is matched together with the account, so a thread with the same id
            // under another account is not taken.
            MailThread old = dao.queryBuilder().where().eq(MailThread.COL_NAME_ID, thread.getId()).and()
                    .eq(MailThread.COL_NAME_ACCOUNT, account).queryForFirst();
            if (old != null) {
                // Copying the stored generated id makes update write that row instead of a new
                // one.
                thread.setGeneratedId(old.getGeneratedId());
                dao.update(thread);
            } else {
                // Creating fills the thread's generated id, which the representation lookup and
                // foreign key below use.
                dao.create(thread);
            }
            for (MailThreadRepresentation representation : thread.getMailThreadRepresentations()) {
                // Points the representation at the saved thread so its foreign key holds the
                // thread's generated id.
                representation.setMailThread(thread);
                MailThreadRepresentation stored = representationDao.queryBuilder().where()
                        .eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread.getGeneratedId()).and()
                        .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, representation.getFolderId())
                        .queryForFirst();
                if (stored != null) {
                    // The stored generated id is copied first, so it never counts as a difference
                    // below and update hits the same row.
                    representation.setGeneratedId(stored.getGeneratedId());
                    // One with changes not sent yet keeps its local state, as MailsMergerDelegate does;
                    // only a row the server's answer changes counts as updated.
                    if (stored.getLocalChangesBitmask() == 0) {
                        // Each column's SQL value is compared; the first difference adds one and
                        // stops, so updated counts rows, not columns. The row is written even when
                        // nothing differs.
                        for (FieldType field : representationDao.getTableInfo().getFieldTypes()) {
                            if (!Objects.equals(field.extractJavaFieldToSqlArgValue(stored), field.extractJavaFieldToSqlArgValue(representation))) {
                                updated++;
                                break;
                            }
                        }
                        representationDao.update(representation);
                    }
                } else {
                    representationDao.create(representation);
                    // Only representations of the page's folder count as inserted; those of other
                    // folders are stored silently.
                    if (representation.getFolderId() == folderId) {
                        inserted++;
                        String last = representation.getLastMessageId();
                        // While lastAdded is null it takes last even when last is null; after that
                        // only a larger non-null id replaces it.
                        lastAdded = lastAdded == null || (last != null && last.compareTo(lastAdded) > 0) ? last : lastAdded;
                    }
                }
                if (representation.getFolderId() == folderId) {
                    // New, updated and locally changed representations of this folder are all
                    // kept, since each now has a generated id.
                    keptRepresentations.add(representation.getGeneratedId());
                    String last = representation.getLastMessageId();
                    // Representations with no last-message id are kept but do not widen the range.
                    if (last != null) {
                        maxLast = maxLast == null || last.compareTo(maxLast) > 0 ? last : maxLast;
                        minLast = minLast == null || last.compareTo(minLast) < 0 ? last : minLast;
                    }
                }
            }
        }

        // Representations carry no account column, so the account is enforced through a subquery
        // of its threads' generated ids.
        List<MailThreadRepresentation> stored = representationDao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, folderId).and()
                .in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, dao.queryBuilder()
                        .selectColumns(MailThread.COL_NAME_GENERATED_ID)
                        .where().eq(MailThread.COL_NAME_ACCOUNT, account).queryBuilder())
                .query();
        List<Integer> obsolete = new ArrayList<>();
        for (MailThreadRepresentation representation : stored) {
            if (keptRepresentations.contains(representation.getGeneratedId())) {
                continue;
            }
            String last = representation.getLastMessageId();
            // Bounds are strict: with minLast "m05" and maxLast "m09", a stored "m07" is dropped
            // while "m05" is not. maxLast is non-null whenever minLast is, and a null last is
            // never in range.
            boolean inRange = minLast != null && last != null && last.compareTo(minLast) > 0 && last.compareTo(maxLast) < 0;
            // Above a first page the server lists nothing newer, so higher ids go; if the page had
            // no last-message ids, every stored representation not kept goes, including those with
            // none.
            boolean aboveFirstPage = params.mFirstPage && (maxLast == null || (last != null && last.compareTo(maxLast) > 0));
            if (params.mCompleteList || inRange || aboveFirstPage) {
                obsolete.add(representation.getGeneratedId());
            }
        }
        // An empty id list skips the delete call and counts zero.
        int deleted = obsolete.isEmpty() ? 0 : representationDao.deleteIds(obsolete);
        // A stored row is updated in place, which tells no list: the account's lists read them again.
        if (updated > 0) {
            CommonDataManager.from(getContext()).notifyResourceChanged(MailThreadRepresentation.getContentUri(account));
        }
        // A later page joins the stored list when one of its threads was stored already.
        boolean merged = params.mOffset == 0 || params.getData().isEmpty() || keptRepresentations.size() > inserted
                || stored.size() == keptRepresentations.size();
        // merged holds for the first page, an empty page, a page where more representations were
        // kept than inserted (one was already stored, e.g. 3 kept, 2 new), or when the folder
        // holds only this page's rows. Updates alone do not count as changes.
        boolean hasChanges = inserted > 0 || deleted > 0;
        // needsFolderUpdate is set only for a first page that inserted or deleted something.
        return new AsyncDbHandler.CommonResponse<>(params.getData(), params.getData().size(),
                new MergeResult(hasChanges, lastAdded, params.mFirstPage && hasChanges,
                        new MergeMailItems.MergeInfo(inserted, updated, deleted), merged));
    }

    /**
     * A page of threads of one folder of the account.
     */
    public static class Params extends MergeChunkToDb.Params<MailThread> {
        private final long mFolderId;
        /**
         * Offset of the page in the server's list; zero always makes the page count as merged.
         */
        private final int mOffset;
        private final boolean mFirstPage;
        private final boolean mCompleteList;

        /**
         * Paging constructor: folder id comes from the load params' container id, and the page is
         * never first nor complete.
         */
        public Params(List<MailThread> threads, LoadMailsParams<Long> params, int offset) {
            this(threads, params.getContainerId(), params.getAccount(), offset, false, false);
        }

        /**
         * Offset is fixed at zero, so such a page always counts as merged.
         */
        public Params(List<MailThread> threads, long folderId, String account, boolean firstPage, boolean completeList) {
            this(threads, folderId, account, 0, firstPage, completeList);
        }

        private Params(List<MailThread> threads, long folderId, String account, int offset, boolean firstPage, boolean completeList) {
            super(threads, account);
            mFolderId = folderId;
            mOffset = offset;
            mFirstPage = firstPage;
            mCompleteList = completeList;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mFolderId == params.mFolderId && mOffset == params.mOffset
                    && mFirstPage == params.mFirstPage && mCompleteList == params.mCompleteList;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit folder id into an int by xoring its halves.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + mOffset;
            result = 31 * result + (mFirstPage ? 1 : 0);
            return 31 * result + (mCompleteList ? 1 : 0);
        }
    }

    /**
     * A page of a sync with the bounds of the message ids it added.
     */
    public static class MergeParams extends Params {
        private final String mFirstAddedMessageId;
        private final String mLastAddedMessageId;

        public MergeParams(List<MailThread> threads, long folderId, String account, boolean firstPage, boolean completeList,
                           String firstAddedMessageId, String lastAddedMessageId) {
            super(threads, folderId, account, firstPage, completeList);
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
     * Outcome of a threads merge.
     */
    public static class MergeResult extends MergeMailItems.MergeResult {
        public MergeResult(boolean hasChanges, String lastAddedMessageId, boolean needsFolderUpdate,
                           MergeMailItems.MergeInfo mergeInfo, boolean merged) {
            super(hasChanges, lastAddedMessageId, needsFolderUpdate, mergeInfo, merged);
        }
    }
}
