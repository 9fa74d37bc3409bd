package ru.pelraro.mailbox.cmd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Counter deltas collected while messages change: unread, flagged and message counts, each kept per
 * thread and folder (for thread representations) and per folder (for folder counters).
 */
public class CounterChanges {

    private final Changes mUnreadChanges = new Changes();
    private final Changes mFlaggedChanges = new Changes();
    private final Changes mMessagesCountChanges = new Changes();

    public Changes getUnreadChanges() {
        return mUnreadChanges;
    }

    public Changes getFlaggedChanges() {
        return mFlaggedChanges;
    }

    public Changes getMessagesCountChanges() {
        return mMessagesCountChanges;
    }

    public boolean hasChanges() {
        return mUnreadChanges.hasChanges() || mFlaggedChanges.hasChanges() || mMessagesCountChanges.hasChanges();
    }

    /**
     * Deltas of one counter.
     */
    public static class Changes {

        private final Map<String, Map<Long, Integer>> mThreadDeltas = new HashMap<>();
        private final Map<Long, Integer> mFolderDeltas = new HashMap<>();

        public void increment(String threadId, long folderId) {
            add(threadId, folderId, 1);
        }

        public void decrement(String threadId, long folderId) {
            add(threadId, folderId, -1);
        }

        /**
         * Counts {@code count} items as leaving {@code fromFolderId} and entering {@code toFolderId}.
         */
        public void move(String threadId, long fromFolderId, long toFolderId, int count) {
            if (fromFolderId == toFolderId || count == 0) {
                return;
            }
            add(threadId, fromFolderId, -count);
            add(threadId, toFolderId, count);
        }

        private void add(String threadId, long folderId, int delta) {
            Map<Long, Integer> byFolder = mThreadDeltas.get(threadId);
            if (byFolder == null) {
                byFolder = new HashMap<>();
                mThreadDeltas.put(threadId, byFolder);
            }
            merge(byFolder, folderId, delta);
            merge(mFolderDeltas, folderId, delta);
        }

        private static void merge(Map<Long, Integer> map, long folderId, int delta) {
            Integer old = map.get(folderId);
            int value = (old == null ? 0 : old) + delta;
            if (value == 0) {
                map.remove(folderId);
            } else {
                map.put(folderId, value);
            }
        }

        public int getDelta(long folderId) {
            Integer delta = mFolderDeltas.get(folderId);
            return delta == null ? 0 : delta;
        }

        public int getDelta(String threadId, long folderId) {
            Map<Long, Integer> byFolder = mThreadDeltas.get(threadId);
            Integer delta = byFolder == null ? null : byFolder.get(folderId);
            return delta == null ? 0 : delta;
        }

        /**
         * Folder id to delta, zero deltas left out.
         */
        public Map<Long, Integer> getFolderDeltas() {
            return Collections.unmodifiableMap(mFolderDeltas);
        }

        /**
         * Thread id to (folder id to delta), zero deltas left out.
         */
        public Map<String, Map<Long, Integer>> getThreadDeltas() {
            return Collections.unmodifiableMap(mThreadDeltas);
        }

        public boolean hasChanges() {
            return !mFolderDeltas.isEmpty();
        }
    }
}
