/*
 * Loads the folders of one account through the data manager and delivers the result unchanged to
 * the owning fragment's onFoldersLoaded. Errors produce no callback.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.fragments.mailbox.DetachableEventHost;
import ru.pelraro.fragments.mailbox.FoldersListener;

public abstract class GetFoldersEvent<T extends Fragment & FoldersListener & DetachableEventHost & AccessibilityErrorDelegateFactory>
        extends FragmentAccessEventBase<T, DataManager.LoadFoldersListener> {

    private static final long serialVersionUID = -4528059396740441892L;
    private final String mAccount;

    protected GetFoldersEvent(T owner, String account) {
        super(owner);
        mAccount = account;
    }

    @Override
    public void access(AccessCallBackHolder cb) throws AccessibilityException {
        // Passes this event itself as the listener the data manager reports to.
        getDataManagerOrThrow().loadFolders(mAccount, this);
    }

    @NonNull
    @Override
    protected DataManager.LoadFoldersListener getCallHandler(@NonNull final T owner) {
        return new DataManager.LoadFoldersListener() {
            @Override
            public void onSuccess(List<MailBoxFolder> result) {
                // The list is passed on without the null check that GetFiltersEvent applies.
                owner.onFoldersLoaded(result);
            }

            @Override
            public void onError() {
                // Nothing to do
            }
        };
    }
}
