/*
 * Merges a list fetched from a server into a locally held, comparator-ordered list and reports
 * every insert, change and deletion through a delegate that owns the local data. merge picks a
 * strategy from the delegate's range type. ENTITY bounds the local range by the first and last
 * fetched items, and ID bounds it by edge keys the delegate supplies. doMerge then runs in a fixed
 * order: trim the top tail, walk fetched and local items side by side in mergeMiddle, trim the
 * bottom tail, then drop leftovers. onMergeStarted and onMergeCompleted bracket each merge that is
 * not cut short, and onMergeCompleted runs even when a step throws.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ContentMerger")
public class ContentMerger<Key, T extends Identifier<?>> {

    private final static Log LOG = Log.getLog(ContentMerger.class);
    private final boolean mMerged;
    /**
     * When true, each strategy's removeTop asks the delegate to delete local items above the
     * fetched range; mDeleteBottomTail drives removeBottom the same way below it.
     */
    private final boolean mDeleteTopTail;
    private final boolean mDeleteBottomTail;
    private final ContentMergerDelegate<Key, T> mMergerDelegate;

    public ContentMerger(boolean deleteTopTail, boolean deleteBottomTail, ContentMergerDelegate<Key, T> mergerDelegate) {
        mMerged = false;
        mDeleteTopTail = deleteTopTail;
        mDeleteBottomTail = deleteBottomTail;
        mMergerDelegate = mergerDelegate;
    }

    public ContentMergerDelegate<Key, T> getMergerDelegate() {
        return mMergerDelegate;
    }

    private List<T> removeTopTail(List<T> remoteList, T mailEntity) {
        return removeUntilEq(remoteList, mailEntity, 0);
    }

    private List<T> removeUntilEq(List<T> cursorList, T mailEntity, int fromIndex) {
        List<T> removedItems = new ArrayList<T>();
        while (cursorList.size() > fromIndex) {
            if (!cursorList.get(fromIndex).equals(mailEntity)) {
                if (!mMergerDelegate.isSkipped(cursorList.get(fromIndex))) {
                    removedItems.add(cursorList.remove(fromIndex));
                } else {
                    fromIndex++;
                }
            } else {
                break;
            }
        }
        return removedItems;
    }

    private List<T> removeBottomTail(List<T> remoteList, int fromIndex) {
        return removeUntilEq(remoteList, null, fromIndex);
    }

    /**
     * Removes local items from fromIndex onward that sort before mailEntity, changing the list in
     * place; skipped items stay put and only advance the index. The item at fromIndex is removed
     * on the first pass without a comparison, because the caller has already found that mailEntity
     * sorts after it. Example with numbers as keys: cursor [2, 3, 7] from 0 and entity 5 removes
     * 2, then 3, stops at 7 and returns [2, 3]. fromIndex must be a valid index.
     */
    private List<T> removeEarlyMails(List<T> cursorList, T mailEntity, int fromIndex) {
        List<T> removedItems = new ArrayList<T>();
        do {
            if (!mMergerDelegate.isSkipped(cursorList.get(fromIndex))) {
                removedItems.add(cursorList.remove(fromIndex));
            } else {
                fromIndex++;
            }
        } while (cursorList.size() > fromIndex &&
        (mMergerDelegate.isSkipped(cursorList.get(fromIndex)) || isBeforeEdge(cursorList.get(fromIndex), mailEntity)));

        return removedItems;
    }

    /**
     * True only when the comparator puts mailEntity strictly after lastLocalEntity; equal ordering
     * counts as not after, so mergeMiddle inserts rather than deletes. Each result is logged at
     * verbose level.
     */
    protected boolean isAfter(T mailEntity, T lastLocalEntity) {
        int cost = mMergerDelegate.getComparator().compare(mailEntity, lastLocalEntity);
        LOG.v("is after " + mailEntity + ", " + lastLocalEntity + " = " + cost + " means " + (cost > 0));
        return cost > 0;
    }

    /**
     * Strictly less than, so an equal local item stops removeEarlyMails and is kept.
     */
    private boolean isBeforeEdge(T mailEntity, T lastLocalEntity) {
        return mMergerDelegate.getComparator().compare(mailEntity, lastLocalEntity) < 0;
    }

    /**
     * For an empty fetch, fastMerge is consulted and may end the merge at once. The entity
     * strategy trims tails with null edges and returns true, which skips the delegate callbacks.
     * The id strategy returns false, so an empty fetch still runs the full merge, where
     * removeLeftovers clears the whole edge range.
     */
    public boolean merge(List<T> fetchedFromServer) {
        MergeStrategy strategiam = getStrategy();
        if (fetchedFromServer.size() == 0 && strategiam.fastMerge()) {
            return true;
        }

        try {
            mMergerDelegate.onMergeStarted(fetchedFromServer);
            // The local sub-list is requested inside the try, after onMergeStarted, so the
            // delegate is prepared before getCorrespondingRange runs.
            return doMerge(strategiam, fetchedFromServer, strategiam.getCorrespondingRange(fetchedFromServer));
        } finally {
            mMergerDelegate.onMergeCompleted();
        }
    }

    private boolean isEntityTypeRange() {
        return getMergerDelegate().getRangeType() == Range.ENTITY;
    }


    /**
     * subCursor is obtained before any trimming. The result is true when mergeMiddle matched or
     * deleted anything, or when the whole dataset size equals the fetched size after all removals.
     */
    private boolean doMerge(MergeStrategy strategiam, List<T> fetchedFromServer, List<T> subCursor) {
        boolean hasUpdates = false;
        strategiam.removeTop(fetchedFromServer);
        hasUpdates = mergeMiddle(fetchedFromServer, subCursor);

        strategiam.removeBottom(fetchedFromServer);
        strategiam.removeLeftovers(fetchedFromServer);

        // also reports an update when the whole local dataset has the size of the fetched list
        return hasUpdates || mMergerDelegate.getWholeDatasetSize() - fetchedFromServer.size() == 0;
    }

    /**
     * Two-index walk over the fetched list and the local list, mutating the local list to follow
     * the fetched one. Example with numbers as keys: remote [1, 3], local [2, 3]. First, 1 is not
     * after 2, so it is inserted at 0, giving local [1, 2, 3] and indexes (1, 1). Next, 3 is after
     * 2, so 2 is deleted and the indexes step back and forward to (1, 1) again. Finally, 3 matches
     * 3 by id.
     */
    private boolean mergeMiddle(List<T> remoteList, List<T> cursorList) {
        int cursorIndex = 0;
        int remoteIndex = 0;
        boolean hasUpdates = false;
        T item;
        T itemFromCursor;

        while (remoteIndex < remoteList.size()) {

            item = remoteList.get(remoteIndex);

            // Once either index reaches the local list's end, every remaining fetched item goes to
            // the append branch below.
            if (remoteIndex < cursorList.size() && cursorIndex < cursorList.size()) {

                // Advances cursorIndex past skipped local items; if the last local item is
                // skipped, cursorIndex ends equal to the list size.
                do {
                    itemFromCursor = cursorList.get(cursorIndex);
                    if (mMergerDelegate.isSkipped(itemFromCursor) && cursorList.size() > ++cursorIndex) {
                        continue;
                    } else {
                        break;
                    }
                } while (true);

                // All remaining local items were skipped. Stepping remoteIndex back retries this
                // fetched item, and on that pass cursorIndex lies beyond the list, so the item is
                // appended.
                if (cursorIndex >= cursorList.size()) {
                    remoteIndex--;
                } else {
                    // A same-id pair counts as an update whether or not equals finds a change;
                    // equals only decides which callback fires.
                    if (item.getId().equals(itemFromCursor.getId())) {
                        if (!item.equals(itemFromCursor)) {
                            mMergerDelegate.onElementChanged(item, itemFromCursor, cursorIndex);
                        } else {
                            mMergerDelegate.onElementNotChanged(item, itemFromCursor, cursorIndex);
                        }
                        hasUpdates = true;
                    } else {
                        if (!isAfter(item,  itemFromCursor)) {
                            // The fetched item is new and sorts at or before the local one, so it
                            // is inserted in front of it; after both indexes step, cursorIndex
                            // again points at that local item.
                            addElement(cursorList, cursorIndex, item);
                        } else {
                            // The local item sorts before the fetched one, so it and any further
                            // earlier local items are absent from the server and are deleted. Both
                            // indexes step back so this fetched item is compared again with
                            // whatever now sits at cursorIndex.
                            List<T> removedItems = removeEarlyMails(cursorList, item, cursorIndex);
                            mMergerDelegate.onElementsDeleted(removedItems, cursorIndex);
                            hasUpdates = true;
                            remoteIndex--;
                            cursorIndex--;
                        }
                    }
                }
            } else {
                // Math.min keeps the insert index in bounds after the skipped-tail case left
                // cursorIndex past the end.
                addElement(cursorList, Math.min(cursorIndex, cursorList.size()), item);
            }
            remoteIndex++;
            cursorIndex++;
        }
        return hasUpdates;
    }

    /**
     * A new strategy instance is created for each merge call.
     */
    private MergeStrategy getStrategy() {
        if (isEntityTypeRange()) {
            return new MergeByEntityStrategy();
        } else {
            return new MergeByIdStrategy();
        }
    }

    /**
     * Steps that doMerge calls in declaration order; fastMerge is consulted only when the fetch is
     * empty, and doMerge ignores the returned counts.
     */
    private interface MergeStrategy<T> {

        int removeTop(List<T> fetchedFromServer);

        int removeBottom(List<T> fetchedFromServer);

        List<T> getCorrespondingRange(List<T> fetchedFromServer);

        int removeLeftovers(List<T> fetchedFromServer);

        boolean fastMerge();
    }

    /**
     * Inserts and notifies with the same index; mergeMiddle does not count an insert as an update.
     */
    private void addElement(List<T> cursorList, int index, T item) {
        cursorList.add(index, item);
        mMergerDelegate.onElementAdded(item, index);
    }

    public boolean isMerged() {
        return mMerged;
    }

    /**
     * Works from the delegate's getTopEdge and getBottomEdge keys, so a delegate returning
     * Range.ID must override the key-based methods, whose defaults throw
     * UnsupportedOperationException.
     */
    public class MergeByIdStrategy implements MergeStrategy<T> {

        private Key getTopEdge() {
            return getMergerDelegate().getTopEdge();
        }

        private Key getBottomEdge() {
            return getMergerDelegate().getBottomEdge();
        }

        @Override
        public int removeTop(List<T> fetchedFromServer) {
            int removedTop = 0;
            if (mDeleteTopTail) {
                LOG.d("remove top tail");
                removedTop = mMergerDelegate.removeTopById(getTopEdge());
                LOG.d("removedTop: " + removedTop);
            }
            return removedTop;
        }

        @Override
        public int removeBottom(List<T> fetchedFromServer) {
            int removedBottom = 0;
            if (mDeleteBottomTail) {
                LOG.d("remove bottom tail");
                removedBottom = mMergerDelegate.removeBottomById(getBottomEdge());
                LOG.d("removedBottom: " + removedBottom);
            }
            return removedBottom;
        }


        @Override
        public List<T> getCorrespondingRange(List<T> fetchedFromServer) {
            LOG.d("Try to get corresponding range from " + getTopEdge() + " to " + getBottomEdge());
            return mMergerDelegate.getCorrespondingRange(getTopEdge(), getBottomEdge());
        }

        @Override
        public int removeLeftovers(List<T> fetchedFromServer) {
            if (fetchedFromServer.isEmpty()) {
                return mMergerDelegate.removeDelta(getTopEdge(), getBottomEdge(), true);
            }
            return mMergerDelegate.removeDelta(mMergerDelegate.getId(fetchedFromServer.get(fetchedFromServer.size() - 1)), getBottomEdge(), false);
        }

        @Override
        public boolean fastMerge() {
            return false;
        }
    }

    public static enum Range {
        ID, ENTITY
    }

    /**
     * Hooks default to doing nothing and key-based operations default to throwing
     * UnsupportedOperationException. The abstract methods serve the entity strategy and the final
     * size check.
     */
    public abstract static class ContentMergerDelegate<ID, T extends Identifier<?>> {
        private final Comparator<T> mComparator;

        /**
         * The default comparator casts items to Comparable, so T must implement it or compare
         * throws ClassCastException.
         */
        public ContentMergerDelegate() {
            mComparator = new Comparator<T>() {
                @Override
                public int compare(T lhs, T rhs) {
                    return ((Comparable)lhs).compareTo(rhs);
                }
            };
        }

        public ContentMergerDelegate(Comparator<T> comparator) {
            this.mComparator = comparator;
        }

        /**
         * Skipped local items are never matched, compared or deleted by the merge; they are
         * stepped over in place.
         */
        public boolean isSkipped(T mailEntity) {
            return false;
        }

        ;

        public Comparator<T> getComparator() {
            return mComparator;
        }

        public int removeTopById(ID id) {
            throw new UnsupportedOperationException();
        }

        ;

        public int removeBottomById(ID id) {
            throw new UnsupportedOperationException();
        }

        ;

        public List<T> getCorrespondingRange(ID topId, ID bottomId) {
            throw new UnsupportedOperationException();
        }

        ;

        public int removeDelta(ID topId, ID bottomId, boolean inclusive) {
            throw new UnsupportedOperationException();
        }

        public ID getTopEdge() {
            throw new UnsupportedOperationException();
        }

        public ID getBottomEdge() {
            throw new UnsupportedOperationException();
        }

        public ID getId(T item) {
            throw new UnsupportedOperationException();
        }

        ;

        /**
         * Compared with the fetched list's size at the end of doMerge to decide the result.
         */
        public abstract long getWholeDatasetSize();

        public abstract int removeTop(T mailEntity);

        public abstract int removeBottom(T mailEntity);

        public abstract List<T> getCorrespondingRange(T topEntity, T bottomEntity, List<T> fetchedFromServer);

        public abstract boolean hasElement(T entity);

        public abstract Range getRangeType();

        public void onElementChanged(T original, T copy, int pos) {
        }

        ;

        public void onElementNotChanged(T original, T copy, int pos) {
        }

        ;

        public void onElementAdded(T original, int pos) {
        }

        ;

        public void onElementsDeleted(List<T> original, int pos) {
        }

        ;

        public void onMergeStarted(List<T> fetchedFromServer) {
        }

        ;

        public void onMergeCompleted() {
        }

        ;
    }

    /**
     * Uses the first and last fetched items as range edges. removeTop and removeBottom index into
     * the fetched list without checks, because merge returns through fastMerge before doMerge
     * whenever the list is empty for this strategy.
     */
    public class MergeByEntityStrategy implements MergeStrategy<T> {

        @Override
        public int removeTop(List<T> fetchedFromServer) {
            int removedTop = 0;
            if (mDeleteTopTail) {
                LOG.d("remove top tail");
                removedTop = mMergerDelegate.removeTop(fetchedFromServer.get(0));
                LOG.d("removedTop: " + removedTop);
            }
            return removedTop;
        }

        @Override
        public int removeBottom(List<T> fetchedFromServer) {
            int removedBottom = 0;
            if (mDeleteBottomTail) {
                LOG.d("remove bottom tail");
                removedBottom = mMergerDelegate.removeBottom(fetchedFromServer.get(fetchedFromServer.size() - 1));
                LOG.d("removedBottom: " + removedBottom);
            }
            return removedBottom;
        }

        @Override
        public List<T> getCorrespondingRange(List<T> fetchedFromServer) {
            if (fetchedFromServer.isEmpty()) {
                LOG.d("Empty corresponding range");
                return Collections.emptyList();
            }
            T begin = fetchedFromServer.get(0);
            T end = fetchedFromServer.get(fetchedFromServer.size() - 1);
            LOG.d("Try to get corresponding range from " + begin + " to " + end);
            return mMergerDelegate.getCorrespondingRange(begin, end, fetchedFromServer);
        }

        /**
         * Nothing is removed beyond the two tails.
         */
        @Override
        public int removeLeftovers(List<T> fetchedFromServer) {
            return 0;
        }

        /**
         * Called only for an empty fetch. It passes null edges to removeTop and removeBottom,
         * leaving the delegate to decide what to clear, and returns true so merge skips the
         * callbacks and doMerge.
         */
        @Override
        public boolean fastMerge() {
            LOG.d("received empty collection");
            if (mDeleteTopTail) {
                mMergerDelegate.removeTop(null);
            }

            if (mDeleteBottomTail) {
                mMergerDelegate.removeBottom(null);
            }
            return true;
        }
    }
}
