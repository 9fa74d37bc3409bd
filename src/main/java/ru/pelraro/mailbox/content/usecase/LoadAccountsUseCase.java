/*
 * Builds the account list shown to the user and re-sends it through the callback whenever it may
 * have changed. `observe` stores the callback, builds and sends one snapshot at once, and then
 * subscribes to content changes and mailbox-context changes. Either kind of change rebuilds the
 * whole snapshot. Each snapshot pairs the current profile's login with one item per account, and
 * each item carries that account's unread count, full name and authorization flag. `release` drops
 * both subscriptions.
 */
package ru.pelraro.mailbox.content.usecase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.pelraro.fragments.adapter.AccountItem;
import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.UseCaseAccessor;

public class LoadAccountsUseCase extends AccessUseCase implements ContentObserver, DataManager.ContextChangedListener, UseCase<LoadAccountsUseCase.Listener> {

    private final ObservableContent mObservableContent;
    private final DataManager mDataManager;
    private DataManager.Callback<Listener> mCallback;

    public LoadAccountsUseCase(DataManager dataManager, ObservableContent observableContent, UseCaseAccessor accessor) {
        super(accessor);
        mObservableContent = observableContent;
        mDataManager = dataManager;
    }

    @Override
    public void observe(DataManager.Callback<Listener> callback) {
        // The callback must be stored before `collectAccounts` runs, because that method calls
        // `mCallback.handle` unconditionally.
        mCallback = callback;
        collectAccounts();
        mObservableContent.observe(this);
        mDataManager.addContextChangedListener(this);
    }

    @Override
    public void release() {
        mObservableContent.release(this);
        mDataManager.removeContextChangedListener(this);
    }

    /**
     * Both item and directory changes for accounts and for mail messages trigger a rebuild.
     * Message changes matter because each rebuilt item re-reads its unread count from the data
     * manager.
     */
    @Override
    public String[] getContentTypes() {
        return new String[]{
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
        };
    }

    @Override
    public void onContentChanged() {
        collectAccounts();
    }

    /**
     * A context switch can change the current profile, so the whole state is rebuilt even though
     * the account list itself may be the same.
     */
    @Override
    public void onContextChanged(MailboxContext mailboxContext) {
        collectAccounts();
    }

    /**
     * Builds a fresh list on every call, in the order `getAccounts` returns the profiles. With no
     * accounts, a state holding an empty list and the current login is still sent.
     */
    private void collectAccounts() {
        List<AccountItem> accountItemList = new ArrayList<>();
        List<MailboxProfile> accountProfiles = mDataManager.getAccounts();
        for (MailboxProfile profile : accountProfiles) {
            accountItemList.add(createProfileWrapper(profile));
        }

        // The state is built before dispatch and captured as a final local, so the anonymous call
        // delivers exactly this snapshot.
        final AccountsState accountsState = new AccountsState(mDataManager.getMailboxContext().getProfile().getLogin(), accountItemList);

        mCallback.handle(new DataManager.Call<Listener>() {
            @Override
            public void call(Listener callback) {
                callback.onAccountsChanged(accountsState);
            }
        });
    }

    /**
     * All three lookups are keyed by the profile's login. Each item therefore reflects the data
     * manager's values at the moment of this rebuild.
     */
    private AccountItem createProfileWrapper(MailboxProfile profile) {
        String accountName = profile.getLogin();
        int unreadCount = mDataManager.getAccountUnreadCount(accountName);
        String fullName = mDataManager.getAccountFullName(accountName);
        boolean isAuthorized = mDataManager.isAccountAuthorized(accountName);
        return new AccountItem(profile, fullName, unreadCount, isAuthorized);
    }


    public interface Listener {
        void onAccountsChanged(AccountsState state);
    }

    /**
     * Immutable pair of the current login and the built items. The list is stored as passed, and
     * `collectAccounts` creates a new one each time.
     */
    public static class AccountsState {
        private final String mCurrentProfile;
        private final List<AccountItem> mAccounts;

        public AccountsState(String currentProfile, List<AccountItem> accountItemList) {
            mCurrentProfile = currentProfile;
            mAccounts = accountItemList;
        }

        public String getCurrentProfile() {
            return mCurrentProfile;
        }

        public List<AccountItem> getAccounts() {
            return mAccounts;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AccountsState)) return false;
            AccountsState that = (AccountsState) o;
            // The list comparison is `List.equals`, which compares items pairwise in order. Two
            // states are therefore equal only if the logins match and every `AccountItem` matches
            // at the same position.
            return Objects.equals(mCurrentProfile, that.mCurrentProfile) &&
                    Objects.equals(mAccounts, that.mAccounts);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mCurrentProfile, mAccounts);
        }

        @Override
        public String toString() {
            return "AccountsState{" +
                    "mCurrentProfile='" + mCurrentProfile + '\'' +
                    ", mAccounts=" + mAccounts +
                    '}';
        }
    }
}
