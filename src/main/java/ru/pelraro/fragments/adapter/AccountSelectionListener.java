package ru.pelraro.fragments.adapter;

/**
 * Told when the user taps or long-taps an account.
 */
public interface AccountSelectionListener<T> {

    void onAccountClick(T account);

    void onAccountLongClick(T account);
}
