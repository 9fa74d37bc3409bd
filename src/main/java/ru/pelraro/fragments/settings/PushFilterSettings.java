/*
 * Wraps the subscriber in a single OnFiltersLoadedListener built at construction and passes that
 * same listener to the data manager on each loadFilters call, so repeated loads report to one
 * subscriber.
 */
package ru.pelraro.fragments.settings;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;

/**
 * Loads the push filters and hands each result to one subscriber.
 */
public class PushFilterSettings {

    private final OnFiltersLoadedListener mListener;
    private final DataManager mDataManager;

    public PushFilterSettings(OnFiltersLoadedListener.Subscriber subscriber, DataManager dataManager) {
        mListener = new OnFiltersLoadedListener(subscriber);
        mDataManager = dataManager;
    }

    public void loadFilters() {
        mDataManager.loadFilters(mListener);
    }
}
