package ru.pelraro.mailbox.cmd.database;

/**
 * Outcome of merging a server chunk into the local store: merged is false when the chunk could
 * not be joined to the local rows, so the caller may ask the server for another page.
 */
public class MergeResult {

    private final boolean mMerged;

    public MergeResult(boolean merged) {
        mMerged = merged;
    }

    public boolean isMerged() {
        return mMerged;
    }

    @Override
    public String toString() {
        return "MergeResult{merged=" + mMerged + "}";
    }
}
