/*
 * Adapts the data manager's load callback to a two-method Subscriber. handle invokes the delivered
 * call with this object as the listener. That routes success to onFiltersLoaded and errors to
 * onFiltersLoadingFailed.
 */
package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.mailbox.content.DataManager;

/**
 * Callback of DataManager.loadFilters that hands the result on to a Subscriber.
 */
public class OnFiltersLoadedListener implements DataManager.Callback<DataManager.LoadFiltersListener>,
        DataManager.LoadFiltersListener {

    public interface Subscriber {

        void onFiltersLoaded(FilterAccessor filterAccessor);

        void onFiltersLoadingFailed();
    }

    private final Subscriber mSubscriber;

    public OnFiltersLoadedListener(Subscriber subscriber) {
        mSubscriber = subscriber;
    }

    @Override
    public void handle(DataManager.Call<DataManager.LoadFiltersListener> onResult) {
        // The call decides which listener method runs. Passing itself makes the result reach the
        // subscriber.
        onResult.call(this);
    }

    @Override
    public void onSuccess(FilterAccessor filterAccessor) {
        mSubscriber.onFiltersLoaded(filterAccessor);
    }

    @Override
    public void onError() {
        mSubscriber.onFiltersLoadingFailed();
    }
}
