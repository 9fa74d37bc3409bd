package ru.pelraro.mailbox.content.usecase;

import ru.pelraro.mailbox.content.DataManager;

/**
 * A data source an event observes: results go to the callback until release.
 */
public interface UseCase<L> {

    void observe(DataManager.Callback<L> callback);

    void release();
}
