package ru.pelraro.mailbox.content;

import java.util.List;
import java.util.Objects;

/**
 * Where meta threads go in a mail list: the i-th meta thread is shown at list position i of
 * {@link #getPositions()}; the folder size is the count the positions were computed for.
 */
public class MetaThreadsPosition {

    private final List<MetaThread> mMetaThreads;
    private final List<Integer> mPositions;
    private final int mFolderSize;

    public MetaThreadsPosition(List<MetaThread> metaThreads, List<Integer> positions, int folderSize) {
        mMetaThreads = metaThreads;
        mPositions = positions;
        mFolderSize = folderSize;
    }

    public List<MetaThread> getMetaThreads() {
        return mMetaThreads;
    }

    public List<Integer> getPositions() {
        return mPositions;
    }

    public int getFolderSize() {
        return mFolderSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetaThreadsPosition that = (MetaThreadsPosition) o;
        return mFolderSize == that.mFolderSize && Objects.equals(mMetaThreads, that.mMetaThreads)
                && Objects.equals(mPositions, that.mPositions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMetaThreads, mPositions, mFolderSize);
    }

    @Override
    public String toString() {
        return "MetaThreadsPosition{positions=" + mPositions + ", folderSize=" + mFolderSize + "}";
    }
}
