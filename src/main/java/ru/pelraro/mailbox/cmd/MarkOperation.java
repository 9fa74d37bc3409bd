package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * A change of the read or flag state of mail: the state it sets, the field that stores the state
 * and the bit of the local changes mask that records it until it is sent.
 */
public enum MarkOperation {
    UNREAD_SET(ChangesBitmask.READ_UNREAD_BIT_INDEX, true, "Unread"),
    UNREAD_UNSET(ChangesBitmask.READ_UNREAD_BIT_INDEX, false, "Read"),
    FLAG_SET(ChangesBitmask.FLAG_UNFLAG_BIT_INDEX, true, "Flag"),
    FLAG_UNSET(ChangesBitmask.FLAG_UNFLAG_BIT_INDEX, false, "Unflag");

    private final int mBitIndex;
    private final boolean mOperationResult;
    private final String mNameForLogger;

    MarkOperation(int bitIndex, boolean operationResult, String nameForLogger) {
        mBitIndex = bitIndex;
        mOperationResult = operationResult;
        mNameForLogger = nameForLogger;
    }

    public int getBitIndex() {
        return mBitIndex;
    }

    /**
     * The value the state field takes.
     */
    public boolean getOperationResult() {
        return mOperationResult;
    }

    /**
     * The name of the field of the message that holds the state this operation changes.
     */
    public String getMarkableFieldName(MailMessage message) {
        return mBitIndex == ChangesBitmask.READ_UNREAD_BIT_INDEX ? message.getUnreadMarkableFieldName() : message.getFlagMarkableFieldName();
    }

    public String getNameForLogger() {
        return mNameForLogger;
    }
}
