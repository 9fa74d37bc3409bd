/*
 * Snapshots an accounts state for the event cache. The current profile is passed on unchanged,
 * while the account list is rebuilt as a new list. Each item in that list is copied through a
 * ListFieldDescriptor backed by ProfileDescriptor.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import ru.pelraro.fragments.adapter.AccountItem;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase;

public class AccountsStateDescriptor extends BaseFieldDescriptor<LoadAccountsUseCase.AccountsState> {
    private final ListFieldDescriptor<AccountItem> mDescriptor;

    public AccountsStateDescriptor() {
        mDescriptor = new ListFieldDescriptor<>(new ProfileDescriptor());
    }

    @Override
    public LoadAccountsUseCase.AccountsState copy(LoadAccountsUseCase.AccountsState state) {
        return new LoadAccountsUseCase.AccountsState(
                state.getCurrentProfile(),
                mDescriptor.copy(state.getAccounts()));
    }
}
