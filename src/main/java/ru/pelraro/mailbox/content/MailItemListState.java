/*
 * Immutable value describing a mail list's state: whether it holds messages, whether the server
 * has any, and whether the folder has unread mail, with equality and hashing over all three flags.
 */
package ru.pelraro.mailbox.content;

import java.util.Objects;

public class MailItemListState {
    private final boolean mHasMessages;
    private final boolean mHasFolderUnreadMessage;
    private final boolean mHasAnyMessagesOnServer;

    /**
     * Argument order differs from field order: the second argument is the server flag and the
     * third the unread flag, so new MailItemListState(true, false, true) means messages present,
     * none on the server, and unread mail present.
     */
    public MailItemListState(boolean hasMessages, boolean hasAnyMessagesOnServer, boolean hasFolderUnreadMessage) {
        mHasMessages = hasMessages;
        mHasFolderUnreadMessage = hasFolderUnreadMessage;
        mHasAnyMessagesOnServer = hasAnyMessagesOnServer;
    }

    public boolean hasAnyMessagesOnServer() {
        return mHasAnyMessagesOnServer;
    }

    public boolean hasMessages() {
        return mHasMessages;
    }

    public boolean hasFolderUnreadMessage() {
        return mHasFolderUnreadMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain
        // MailItemListState, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        MailItemListState that = (MailItemListState) o;
        return mHasMessages == that.mHasMessages &&
                mHasFolderUnreadMessage == that.mHasFolderUnreadMessage &&
                mHasAnyMessagesOnServer == that.mHasAnyMessagesOnServer;
    }
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal states always hash alike.
        return Objects.hash(mHasMessages, mHasFolderUnreadMessage, mHasAnyMessagesOnServer);
    }
}
