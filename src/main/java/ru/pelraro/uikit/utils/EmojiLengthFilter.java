package ru.pelraro.uikit.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps emoji whole: when earlier filters (e.g. a length limit) cut the inserted text inside an
 * emoji, the broken tail is dropped too, so the text never ends in half a surrogate pair or a
 * dangling joiner.
 */
public class EmojiLengthFilter implements InputFilter {

    private static final char ZERO_WIDTH_JOINER = '\u200D';

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep = end;
        while (keep > start) {
            char last = source.charAt(keep - 1);
            if (Character.isHighSurrogate(last) || last == ZERO_WIDTH_JOINER) {
                keep--;
            } else {
                break;
            }
        }
        if (keep == end) {
            return null;
        }
        return source.subSequence(start, keep);
    }
}
