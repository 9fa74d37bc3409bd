package ru.pelraro.fragments.adapter.metathreads;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.OnMailItemSelectedListener.SelectionChangedReason;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Told when the user selects or deselects a meta thread row.
 */
public interface MetaThreadSelectionListener {

    void onThreadSelectionChanged(@NonNull MetaThread thread, boolean selected, SelectionChangedReason reason);
}
