/*
 * Loads the filters of one account through the data manager and passes the resulting list to a
 * subclass hook; errors are ignored.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailboxBaseFragment;

public  abstract class GetFiltersEvent <T extends MailboxBaseFragment> extends FragmentAccessEvent<T, DataManager.GetFiltersListener> {

    private static final long serialVersionUID = -2495225151232597907L;

    private final String mAcc;

    protected GetFiltersEvent(final T owner, final String acc) {
        super(owner);
        mAcc = acc;
    }

    @Override
    public void access(final AccessCallBackHolder callbackHolder) throws AccessibilityException {
        getDataManagerOrThrow().getFilters(mAcc, this);
    }

    @NonNull
    @Override
    protected DataManager.GetFiltersListener getCallHandler(@NonNull final T owner) {
        return new DataManager.GetFiltersListener() {
            @Override
            public void onSuccess(final List<Filter> list) {
                // A null list is replaced with Collections.emptyList, so the hook always receives
                // a non-null list; that empty list cannot be modified.
                onFiltersLoadingCompleted(owner, list == null ? Collections.<Filter>emptyList() : list);
            }

            @Override
            public void onError() {
            }
        };
    }

    /**
     * Subclasses decide what the owner does with the loaded filters.
     */
    protected abstract void onFiltersLoadingCompleted(@NonNull T owner, @NonNull List<Filter> list);

}
