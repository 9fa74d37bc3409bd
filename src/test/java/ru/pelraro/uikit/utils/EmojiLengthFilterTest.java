/*
 * Checks EmojiLengthFilter, called with the InputFilter argument order and a null destination, on
 * whole, cut and dangling emoji input.
 */
package ru.pelraro.uikit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EmojiLengthFilterTest {

    private final EmojiLengthFilter filter = new EmojiLengthFilter();

    @Test
    public void wholeTextPassesUnchanged() {
        // "ab" plus a whole surrogate pair, end 4; null means the input is kept as it is.
        assertNull(filter.filter("ab\uD83D\uDE00", 0, 4, null, 0, 0));
    }

    @Test
    public void halfAnEmojiIsDropped() {
        // "ab" + the high surrogate of U+1F600, as a length limit could leave it
        assertEquals("ab", filter.filter("ab\uD83D", 0, 3, null, 0, 0).toString());
    }

    @Test
    public void danglingJoinerIsDropped() {
        // U+1F468 followed by a zero-width joiner with nothing after it, so only the joiner is
        // dropped.
        String manJoined = "\uD83D\uDC68\u200D";
        assertEquals("\uD83D\uDC68", filter.filter(manJoined, 0, 3, null, 0, 0).toString());
    }
}
