package ru.pelraro.helpers;

/**
 * The state of one helper of an account: whether its hint was shown.
 */
public class HelperState {

    private final int mIndex;
    private boolean mShown;

    public HelperState(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean wasShown() {
        return mShown;
    }
}
