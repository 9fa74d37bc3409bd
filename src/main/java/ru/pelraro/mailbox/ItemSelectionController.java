package ru.pelraro.mailbox;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares one selection between the lists of a folder screen (its messages or threads and its
 * meta threads): the selection events go on to the screen's listener, and when selection mode
 * turns on or off every observed list is switched with it.
 */
public class ItemSelectionController implements OnMailItemSelectedListener {

    private final OnMailItemSelectedListener mListener;
    private List<ItemObserver> mObservers = Collections.emptyList();
    private boolean mSelectionMode;

    public ItemSelectionController(OnMailItemSelectedListener listener) {
        mListener = listener;
    }

    public void setObservers(List<ItemObserver> observers) {
        mObservers = new ArrayList<>(observers);
    }

    @Override
    public void onSelectionChanged(int selectedCount, int totalCount, @NonNull SelectionChangedReason reason, boolean mergeChoiceWithSelection) {
        mListener.onSelectionChanged(selectedCount, totalCount, reason, mergeChoiceWithSelection);
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        // An observer switched by this call may report the same mode back; only a change is
        // passed on.
        if (mSelectionMode == selectionMode) {
            return;
        }
        mSelectionMode = selectionMode;
        for (ItemObserver observer : mObservers) {
            observer.updateSelectionState(selectionMode, false);
        }
        mListener.onSelectionModeChanged(selectionMode);
    }

    @Override
    public void onSelectAllRequested(boolean selectAllRequested) {
        mListener.onSelectAllRequested(selectAllRequested);
    }

    /**
     * A tap on the selection counter asks for every item to be selected.
     */
    public View.OnClickListener getOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAllRequested(true);
            }
        };
    }
}
