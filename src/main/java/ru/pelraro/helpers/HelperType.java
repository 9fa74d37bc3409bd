package ru.pelraro.helpers;

/**
 * The hints and settings kept per account as helpers, each under a fixed index.
 */
public enum HelperType {
    THREAD_HELPER(1),
    RECEIPT_VIEW_HELPER(2);

    private final int mIndex;

    HelperType(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
