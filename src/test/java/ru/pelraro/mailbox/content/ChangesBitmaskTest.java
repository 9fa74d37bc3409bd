/*
 * Checks ChangesBitmask, whose indexes are bit positions in an int value built through a Builder.
 * The Builder can start either from zero or from a stored value.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChangesBitmaskTest {

    @Test
    public void indexesAreBitPositions() {
        ChangesBitmask mask = new ChangesBitmask.Builder().setReadUnreadChanged(true)
                .setFlagUnflagChanged(true).setBit(ChangesBitmask.MOVE_BIT_INDEX, true).build();
        // The three flags set three separate bits, giving 1|2|16 = 19.
        assertEquals(1 | 2 | 16, mask.getValue());
        assertTrue(mask.getBit(ChangesBitmask.MOVE_BIT_INDEX));
        // Bits that were never set read as false.
        assertFalse(mask.getBit(ChangesBitmask.SPAM_NOSPAM_BIT_INDEX));
    }

    @Test
    public void builderFromStoredValueClearsOnlyGivenBits() {
        // Starts from 1|4|256 = 261 and clears the spam and unsubscribe bits.
        ChangesBitmask mask = new ChangesBitmask.Builder(1 | 4 | 256)
                .setBits(new int[]{ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, ChangesBitmask.UNSUBSCRIBE_BIT_INDEX}, false)
                .build();
        // Only 1 is left, so those two indexes are the bits worth 4 and 256, and the other bits
        // are kept.
        assertEquals(1, mask.getValue());
    }
}
