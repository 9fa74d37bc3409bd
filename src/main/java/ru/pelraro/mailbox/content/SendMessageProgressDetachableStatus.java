/*
 * Immutable snapshot of one send-message progress event: its operation status, notification
 * context, queue size, account and identifying ids, plus the moment the snapshot was created.
 * Instances come either from the constructor or from the mutable Builder, which leaves any unset
 * field null or zero. The creation time lets consumers judge how old a status is; the snack bar
 * updater uses it to decide whether a SENT confirmation is still worth showing.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import ru.pelraro.mailapp.service.sendmessage.NotificationContext;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

public class SendMessageProgressDetachableStatus {
    private final NotificationContext mNotificationContext;

    private final NotificationType mCurrentOperationStatus;

    /**
     * Count of messages in the send queue. When it is above one, the sending text shows this value
     * minus one.
     */
    private final int mMessagesQueueSize;

    private final String mMessageAccount;

    private final int mNotificationId;

    private final long mSendParamsId;

    private final String mUniqueMessageId;

    /**
     * Taken from the clock inside the constructor and never passed in, so it records when this
     * object was built.
     */
    private final long mChangeTime;

    private final SendMessageType mSendMessageType;

    /**
     * The order of the trailing parameters matters: the int notification id comes before the long
     * send-params id, which comes before the unique message id. Builder.build() passes them
     * positionally and must match this order.
     */
    public SendMessageProgressDetachableStatus(NotificationContext mNotificationContext,
                                               NotificationType mCurrentOperationStatus,
                                               int mMessagesQueueSize, String mMessageAccount,
                                               int notificationId, long sendParamsId, String uniqueMessageId,
                                               SendMessageType sendMessageType) {
        this.mNotificationContext = mNotificationContext;
        this.mCurrentOperationStatus = mCurrentOperationStatus;
        this.mMessagesQueueSize = mMessagesQueueSize;
        this.mMessageAccount = mMessageAccount;
        this.mNotificationId = notificationId;
        mSendParamsId = sendParamsId;
        mUniqueMessageId = uniqueMessageId;
        mSendMessageType = sendMessageType;
        this.mChangeTime = System.currentTimeMillis();
    }

    public NotificationType getCurrentOperationStatus() {
        return mCurrentOperationStatus;
    }

    public NotificationContext getNotificationContext() {
        return mNotificationContext;
    }

    public int getMessagesQueueSize() {
        return mMessagesQueueSize;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public String getMessageAccount() {
        return mMessageAccount;
    }

    public long getSendParamsId() {
        return mSendParamsId;
    }

    public String getUniqueMessageId() {
        return mUniqueMessageId;
    }

    public long getChangeTime() {
        return mChangeTime;
    }

    /**
     * Nullable because the builder leaves it null unless setSendMessageType is called.
     */
    @Nullable
    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    /**
     * Prints only the context and operation status, not the account or any ids.
     */
    @Override
    public String toString() {
        return "Status{" +
                "mNotificationContext=" + mNotificationContext +
                ", mCurrentOperationStatus=" + mCurrentOperationStatus +
                '}';
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Mutable builder whose setters return this for chaining and may be called in any order or
     * skipped. Each build() call creates a fresh snapshot with its own change time.
     */
    public static class Builder {
        private NotificationContext mNotificationContext;

        private SendMessageType mSendMessageType;

        private NotificationType mCurrentOperationStatus;

        private int mMessagesQueueSize;

        private String mMessageAccount;

        private int mNotificationId;

        private String mUniqueMessageId;

        private long mSendParamsId;

        public Builder setNotificationContext(NotificationContext notificationContext) {
            mNotificationContext = notificationContext;
            return this;
        }

        public Builder setCurrentOperationStatus(NotificationType currentOperationStatus) {
            mCurrentOperationStatus = currentOperationStatus;
            return this;
        }

        public Builder setMessagesQueueSize(int messagesQueueSize) {
            mMessagesQueueSize = messagesQueueSize;
            return this;
        }

        public Builder setMessageAccount(String messageAccount) {
            mMessageAccount = messageAccount;
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            mNotificationId = notificationId;
            return this;
        }

        public Builder setSendParamsId(long sendParamsId) {
            mSendParamsId = sendParamsId;
            return this;
        }

        public Builder setUniqueMessageId(String uniqueMessageId) {
            mUniqueMessageId = uniqueMessageId;
            return this;
        }

        public Builder setSendMessageType(SendMessageType sendMessageType) {
            mSendMessageType = sendMessageType;
            return this;
        }

        public SendMessageProgressDetachableStatus build() {
            return new SendMessageProgressDetachableStatus(mNotificationContext, mCurrentOperationStatus, mMessagesQueueSize,
                    mMessageAccount, mNotificationId, mSendParamsId, mUniqueMessageId, mSendMessageType);
        }
    }
}
