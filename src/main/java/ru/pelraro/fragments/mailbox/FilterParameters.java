package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a mail filter does: the senders it matches, the folder it moves their mails to, whether it
 * marks them read and which folders it is applied to at once. Made only through {@link Builder}.
 */
public class FilterParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> mFroms;
    private final long mMoveFolderId;
    private final boolean mMarkAsRead;
    private final Long[] mApplyToFolders;

    private FilterParameters(Builder builder) {
        mFroms = Collections.unmodifiableList(new ArrayList<String>(builder.mFromEmails));
        mMoveFolderId = builder.mFolderId;
        mMarkAsRead = builder.mMarkAsRead;
        mApplyToFolders = builder.mApplyToFolders.clone();
    }

    public List<String> getFroms() {
        return mFroms;
    }

    public long getMoveFolderId() {
        return mMoveFolderId;
    }

    public boolean isMarkAsRead() {
        return mMarkAsRead;
    }

    /**
     * Folders whose existing mails the filter is run on right away; empty when it only acts on
     * new mail.
     */
    public Long[] getApplyToFolders() {
        return mApplyToFolders.clone();
    }

    @Override
    public String toString() {
        return "FilterParameters{froms=" + mFroms + ", moveFolderId=" + mMoveFolderId
                + ", markAsRead=" + mMarkAsRead + ", applyToFolders=" + Arrays.toString(mApplyToFolders) + '}';
    }

    public static class Builder {
        private List<String> mFromEmails = Collections.emptyList();
        private long mFolderId;
        private boolean mMarkAsRead;
        private Long[] mApplyToFolders = new Long[0];

        public Builder setFromEmails(List<String> fromEmails) {
            mFromEmails = fromEmails == null ? Collections.<String>emptyList() : fromEmails;
            return this;
        }

        public Builder setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setMarkAsRead(boolean markAsRead) {
            mMarkAsRead = markAsRead;
            return this;
        }

        public Builder setApplyToFolders(Long[] folders) {
            mApplyToFolders = folders == null ? new Long[0] : folders;
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }
    }
}
