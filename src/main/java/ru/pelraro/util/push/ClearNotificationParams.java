/*
 * Carries an account and a narrowing from callers to NotificationHandler.createCleaner, which
 * checks the message ids first and then the folder id. The narrowing and its absence together
 * decide which stored pushes and notifications are removed. The Builder gathers the values, and
 * build() passes them to the private constructor, which copies each one into a final field.
 */
package ru.pelraro.util.push;

import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * Which new-mail notifications of an account to remove: those of some messages, of a folder, of
 * a thread, or (none of these given) all of the account's. Built with {@link Builder}.
 */
public class ClearNotificationParams {

    private final String mAccount;
    @Nullable
    private final String[] mMessageIds;
    /**
     * Boxed so that null means no folder was chosen. The Builder's setter takes a primitive long,
     * so any value that is set counts as given, 0 included.
     */
    @Nullable
    private final Long mFolderId;
    @Nullable
    private final String mThreadId;
    /**
     * Comes from the Builder, where it starts as true. Only dontUpdateNotifications() turns it
     * off, and createCleaner then calls dontUpdateNotifications() on the chosen cleaner.
     */
    private final boolean mUpdateNotifications;

    private ClearNotificationParams(Builder builder) {
        mAccount = builder.mAccount;
        mMessageIds = builder.mMessageIds;
        mFolderId = builder.mFolderId;
        mThreadId = builder.mThreadId;
        mUpdateNotifications = builder.mUpdateNotifications;
    }

    public String getAccount() {
        return mAccount;
    }

    @Nullable
    public String[] getMessageIds() {
        return mMessageIds;
    }

    @Nullable
    public Long getFolderId() {
        return mFolderId;
    }

    @Nullable
    public String getThreadId() {
        return mThreadId;
    }

    /**
     * Whether the remaining notifications are redrawn after the removal.
     */
    public boolean shouldUpdateNotifications() {
        return mUpdateNotifications;
    }

    @Override
    public String toString() {
        // Leaves out the update flag. Arrays.toString prints a null array as "null".
        return "ClearNotificationParams{account=" + mAccount + ", messageIds=" + Arrays.toString(mMessageIds)
                + ", folderId=" + mFolderId + ", threadId=" + mThreadId + "}";
    }

    public static class Builder {
        private final String mAccount;
        private String[] mMessageIds;
        private Long mFolderId;
        private String mThreadId;
        private boolean mUpdateNotifications = true;

        public Builder(String account) {
            mAccount = account;
        }

        /**
         * Varargs: calling this with no arguments stores an empty array rather than null, so
         * createCleaner still picks the message cleaner. The array is stored as passed.
         */
        public Builder setMessageIds(String... messageIds) {
            mMessageIds = messageIds;
            return this;
        }

        public Builder setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setThreadId(String threadId) {
            mThreadId = threadId;
            return this;
        }

        public Builder dontUpdateNotifications() {
            mUpdateNotifications = false;
            return this;
        }

        /**
         * Each call builds a new instance from the current builder state. Instances built from one
         * builder share the same message id array object.
         */
        public ClearNotificationParams build() {
            return new ClearNotificationParams(this);
        }
    }
}
