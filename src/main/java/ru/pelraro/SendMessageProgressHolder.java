/*
 * Sits between a send operation and a UI listener that may come and go: each progress value is
 * remembered and forwarded, and a listener attached later is replayed the last non-null status at
 * once. Both fields are transient, so they are left out if the holder is serialized.
 */
package ru.pelraro;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;

public class SendMessageProgressHolder implements ProgressListener {
    @Nullable
    private transient ProgressListener<SendMessageProgressDetachableStatus> mProgressListener;
    @Nullable
    private transient SendMessageProgressDetachableStatus mStatus;

    @Override
    public void updateProgress(Object value) {
        updateStatus((SendMessageProgressDetachableStatus) value);
    }

    public void setListener(ProgressListener<SendMessageProgressDetachableStatus> progressListener) {
        mProgressListener = progressListener;
        if (mStatus == null) {
            return;
        }
        mProgressListener.updateProgress(mStatus);
    }

    public void removeListener(ProgressListener<SendMessageProgressDetachableStatus> progressListener) {
        // Only the currently attached listener can detach itself; removing an older one leaves the
        // newer one in place.
        if (mProgressListener == progressListener) {
            mProgressListener = null;
        }
    }

    public void updateStatus(SendMessageProgressDetachableStatus value) {
        // A null update is still forwarded but does not erase the stored status.
        if (value != null) {
            mStatus = value;
        }
        if(mProgressListener == null) {
            return;
        }
        mProgressListener.updateProgress(value);
    }

    public void clearStatus() {
        mStatus = null;
    }
}
