/*
 * Main-thread callbacks for selecting and deselecting list items by position.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.MainThread;

public interface ItemSelectionListener {
    @MainThread
    void onItemSelected(int position);
    @MainThread
    void onItemDeselected(int position);
}
