/*
 * An immutable value object carrying everything a list load needs; the constructors chain down to
 * the full one, with the short forms setting lastModified to 0 and the flags to false. The copy
 * constructors keep every field and may swap the page. Equality and hashing look only at the
 * container, the page and the account login, so loads that differ only in modification time or
 * flags compare equal.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a list load in one container (folder id, thread id or search query): the page
 * (offset, limit), the modification time the server compares with, and the load flags.
 */
public class LoadMailsParams<T> {

    private final MailboxContext mMailboxContext;
    private final T mContainerId;
    private final int mOffset;
    private final int mLimit;
    private final long mLastModified;
    private final boolean mForceRefreshMessages;
    private final boolean mUserKnown;
    private final boolean mResetNewEmailsCounter;

    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit) {
        this(mailboxContext, containerId, offset, limit, false, false);
    }

    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit,
                           boolean userKnown, boolean resetNewEmailsCounter) {
        this(mailboxContext, containerId, offset, limit, 0, false, userKnown, resetNewEmailsCounter);
    }

    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit, long lastModified,
                           boolean forceRefreshMessages, boolean userKnown, boolean resetNewEmailsCounter) {
        mMailboxContext = mailboxContext;
        mContainerId = containerId;
        mOffset = offset;
        mLimit = limit;
        mLastModified = lastModified;
        mForceRefreshMessages = forceRefreshMessages;
        mUserKnown = userKnown;
        mResetNewEmailsCounter = resetNewEmailsCounter;
    }

    /**
     * The same load, same page.
     */
    public LoadMailsParams(LoadMailsParams<T> other) {
        this(other, other.mOffset, other.mLimit);
    }

    /**
     * The same load with another page.
     */
    public LoadMailsParams(LoadMailsParams<T> other, int offset, int limit) {
        // Copies the mailbox context and container reference as they are; only offset and limit
        // change, e.g. a load at offset 0, limit 20 becomes offset 20, limit 20 for the next page.
        this(other.mMailboxContext, other.mContainerId, offset, limit, other.mLastModified,
                other.mForceRefreshMessages, other.mUserKnown, other.mResetNewEmailsCounter);
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * The login of the profile the load runs for.
     */
    public String getAccount() {
        // Reads through the mailbox context on each call, so it needs a non-null context with a
        // profile; equals and hashCode call it too.
        return mMailboxContext.getProfile().getLogin();
    }

    public T getContainerId() {
        return mContainerId;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLimit() {
        return mLimit;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public boolean isForceRefreshMessages() {
        return mForceRefreshMessages;
    }

    public boolean isUserKnown() {
        return mUserKnown;
    }

    public boolean shouldResetNewEmailsCounter() {
        return mResetNewEmailsCounter;
    }

    /**
     * Two loads are the same when they read the same page of the same container of one account.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LoadMailsParams<?> that = (LoadMailsParams<?>) o;
        // The account is compared by login string, so params built from different MailboxContext
        // objects of the same account are equal when container, offset and limit match.
        return mOffset == that.mOffset
                && mLimit == that.mLimit
                && (mContainerId == null ? that.mContainerId == null : mContainerId.equals(that.mContainerId))
                && getAccount().equals(that.getAccount());
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, so equal params hash alike; a null container
        // counts as 0.
        int result = mContainerId != null ? mContainerId.hashCode() : 0;
        result = 31 * result + getAccount().hashCode();
        result = 31 * result + mOffset;
        result = 31 * result + mLimit;
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the account and flags, so the text alone does not tell two accounts' loads
        // apart.
        return "LoadMailsParams{container=" + mContainerId + ", offset=" + mOffset + ", limit=" + mLimit + "}";
    }
}
