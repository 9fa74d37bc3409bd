package ru.pelraro.fragments.view.massops;

import android.support.annotation.NonNull;

/**
 * Two variants of one tool bar action: the primary one and the one shown while the list has
 * unread mails. A pair made from one action uses it for both.
 */
public final class ToolBarActionPair<T> {

    private final T mPrimary;
    private final T mSecondary;

    private ToolBarActionPair(T primary, T secondary) {
        mPrimary = primary;
        mSecondary = secondary;
    }

    public static <T> ToolBarActionPair<T> of(@NonNull T action) {
        return new ToolBarActionPair<>(action, action);
    }

    public static <T> ToolBarActionPair<T> of(@NonNull T primary, @NonNull T secondary) {
        return new ToolBarActionPair<>(primary, secondary);
    }

    public ToolBarActionPair<T> copy() {
        return new ToolBarActionPair<>(mPrimary, mSecondary);
    }

    public T getPrimary() {
        return mPrimary;
    }

    public T getSecondary() {
        return mSecondary;
    }
}
