/*
 * Wraps an int of change bits in an immutable value; the nested Builder starts from zero or a
 * stored value, sets or clears bits by index, and build() freezes the result. Equality and hash
 * rest on the int alone.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * The "changes" column of messages and threads: one bit per kind of local edit not yet sent to
 * the server. Indexes are bit positions, so index 4 is the value 16.
 */
public class ChangesBitmask implements Serializable {

    private static final long serialVersionUID = 3000973215396012281L;

    public static final int READ_UNREAD_BIT_INDEX = 0;
    public static final int FLAG_UNFLAG_BIT_INDEX = 1;
    public static final int SPAM_NOSPAM_BIT_INDEX = 2;
    public static final int MOVE_BIT_INDEX = 4;
    public static final int UNSUBSCRIBE_BIT_INDEX = 8;

    private final int mValue;

    private ChangesBitmask(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public boolean getBit(int index) {
        // For value 5 (binary 101), index 2 masks with 4 and gives true, and index 1 masks with 2
        // and gives false; Java shifts an int by the index mod 32, so index 32 reads bit 0.
        return (mValue & (1 << index)) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mValue == ((ChangesBitmask) o).mValue;
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return "ChangesBitmask{" + Integer.toBinaryString(mValue) + "}";
    }

    public static class Builder {
        private int mValue;

        public Builder() {
            this(0);
        }

        /**
         * Starting from a stored value keeps every bit that is not touched afterwards.
         */
        public Builder(int value) {
            mValue = value;
        }

        public Builder setBit(int index, boolean set) {
            if (set) {
                mValue |= 1 << index;
            } else {
                // Clears with the inverted mask: 5 with index 0 becomes 5 & ~1 = 4, and clearing a
                // bit that is already clear changes nothing.
                mValue &= ~(1 << index);
            }
            return this;
        }

        public Builder setBits(int[] indexes, boolean set) {
            for (int index : indexes) {
                setBit(index, set);
            }
            return this;
        }

        public Builder setReadUnreadChanged(boolean changed) {
            return setBit(READ_UNREAD_BIT_INDEX, changed);
        }

        public Builder setFlagUnflagChanged(boolean changed) {
            return setBit(FLAG_UNFLAG_BIT_INDEX, changed);
        }

        public ChangesBitmask build() {
            return new ChangesBitmask(mValue);
        }
    }
}
