/*
 * Caches the most recent AccountsState for LoadAccountsUseCase listeners, using
 * AccountsStateDescriptor to decide whether a new state equals the stored one.
 * createCachedListener wraps a listener so that each onAccountsChanged call goes through
 * mAccounts.update. notifyOfCachedData replays the stored state, and clear drops it.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.mailbox.content.eventcache.descriptor.AccountsStateDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase.AccountsState;
import ru.pelraro.util.log.Log;

public class LoadAccountCache implements EventDataCache<LoadAccountsUseCase.Listener> {

    /**
     * Unlike fields built with the two-argument constructor, this one hashes, compares and copies
     * through AccountsStateDescriptor rather than BaseFieldDescriptor.
     */
    private final CacheField<AccountsState, LoadAccountsUseCase.Listener> mAccounts =
            new CacheField<AccountsState, LoadAccountsUseCase.Listener>(
                    "accounts state", new AccountsStateDescriptor(),
                    new Updater<LoadAccountsUseCase.AccountsState, LoadAccountsUseCase.Listener>() {
                        @Override
                        public void update(LoadAccountsUseCase.Listener listener, AccountsState value) {
                            listener.onAccountsChanged(value);
                        }
                    });

    @Override
    public LoadAccountsUseCase.Listener createCachedListener(final Log log,
                                           final LoadAccountsUseCase.Listener listener) {

        return new LoadAccountsUseCase.Listener() {
            @Override
            public void onAccountsChanged(AccountsState accountsState) {
                // A state equal to the stored one stops here, so the wrapped listener sees only
                // changes.
                mAccounts.update(log, listener, accountsState);
            }
        };
    }

    @Override
    public void notifyOfCachedData(Log log, LoadAccountsUseCase.Listener listener) {
        mAccounts.updateCached(log, listener);
    }

    @Override
    public void clear(Log log) {
        mAccounts.clear(log);
    }
}
