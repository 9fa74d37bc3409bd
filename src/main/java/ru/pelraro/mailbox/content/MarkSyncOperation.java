/*
 * Converts a mark operation into the constant stored for the later sync, one for each of four
 * operations.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.MarkOperation;

/**
 * A folder-wide mark operation as stored for the later sync; stored by name.
 */
public enum MarkSyncOperation {
    SET_UNREAD,
    UNSET_UNREAD,
    SET_FLAG,
    UNSET_FLAG;

    public static MarkSyncOperation fromMarkOperation(MarkOperation operation) {
        switch (operation) {
            case UNREAD_SET:
                return SET_UNREAD;
            case UNREAD_UNSET:
                return UNSET_UNREAD;
            case FLAG_SET:
                return SET_FLAG;
            case FLAG_UNSET:
                return UNSET_FLAG;
            default:
                // Any other MarkOperation constant is rejected with an exception rather than
                // stored.
                throw new IllegalArgumentException("Unsupported operation " + operation);
        }
    }
}
