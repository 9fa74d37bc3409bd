/*
 * Exposes list rows as position info looked up by index, and registers RecyclerView data
 * observers.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import ru.pelraro.mailbox.cmd.ObserverRegistry;

public interface AdapterItemSource extends ObserverRegistry<RecyclerView.AdapterDataObserver> {

    AdapterPositionInfo getItemAt(int position) throws IndexOutOfBoundsException;

    void invalidate();
}
