/*
 * Holds the three values given at construction, and each shorter constructor chains down to the
 * full one with defaults filled in.
 */
package ru.pelraro.mailbox.content;

/**
 * Plain edit context; without folders it has an empty folder list, and it is not a search context
 * unless said so.
 */
public class EditOperationContextImpl implements EditOperationContext {

    private static final long serialVersionUID = -5184163027316702281L;

    private final long[] mFolders;
    private final boolean mHasNewsletters;
    private final boolean mIsSearchContext;

    public EditOperationContextImpl() {
        this(false);
    }

    public EditOperationContextImpl(boolean hasNewsletters) {
        // A fresh zero-length array for each instance, so getFolders does not return null on this
        // path.
        this(new long[0], hasNewsletters);
    }

    public EditOperationContextImpl(long[] folders, boolean hasNewsletters) {
        this(folders, hasNewsletters, false);
    }

    public EditOperationContextImpl(long[] folders, boolean hasNewsletters, boolean isSearchContext) {
        // The array is stored as given, not copied, so later changes to it by the caller show
        // through getFolders.
        mFolders = folders;
        mHasNewsletters = hasNewsletters;
        mIsSearchContext = isSearchContext;
    }

    @Override
    public long[] getFolders() {
        return mFolders;
    }

    @Override
    public boolean hasNewsletters() {
        return mHasNewsletters;
    }

    @Override
    public boolean isSearchContext() {
        return mIsSearchContext;
    }
}
