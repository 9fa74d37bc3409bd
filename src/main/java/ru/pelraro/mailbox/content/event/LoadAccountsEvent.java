/*
 * Loads accounts for the mailbox screen through the data manager's loadAccounts and keeps its
 * results in a LoadAccountCache. Each accounts state, meaning the account list plus the current
 * profile, is passed to the view listener's onFolderListUpdated.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.eventcache.LoadAccountCache;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "LoadAccountsEvent", logLevel = Level.D)
public class LoadAccountsEvent extends BasePresenterUseCaseEvent<LoadAccountsUseCase.Listener, LoadAccountsUseCase> {

    private static final long serialVersionUID = -2097744051898145550L;

    public LoadAccountsEvent(MailboxScreenView mailboxView) {
        // Each event gets its own new cache instance.
        super(mailboxView, new LoadAccountCache());
    }

    @Override
    protected LoadAccountsUseCase createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager) {
        // The use case is created on each access with that access's callback holder.
        return dataManager.loadAccounts(callBackHolder);
    }

    @Override
    protected LoadAccountsUseCase.Listener createListener(@NonNull final MailboxScreenView owner) {
        return new LoadAccountsUseCase.Listener() {
            @Override
            public void onAccountsChanged(LoadAccountsUseCase.AccountsState accountsState) {
                // The listener holds the owner it was created for and passes both parts of the
                // state in a single call.
                owner.getViewListener().onFolderListUpdated(accountsState.getAccounts(), accountsState.getCurrentProfile());
            }
        };
    }
}
