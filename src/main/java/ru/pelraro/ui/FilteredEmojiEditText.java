/*
 * An EmojiEditText that appends an EmojiLengthFilter to every non-null filter array it is given.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import github.ankushsachdeva.emojicon.EmojiEditText;

import java.util.Arrays;

import ru.pelraro.uikit.utils.EmojiLengthFilter;

public class FilteredEmojiEditText extends EmojiEditText {
    public FilteredEmojiEditText(Context context) {
        super(context);
    }

    public FilteredEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilteredEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilteredEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        InputFilter[] extendedFilters = filters;
        // A null array is passed on unchanged. Otherwise the caller's array is copied one slot
        // longer, leaving the original unmodified, and the new filter goes in the last slot after
        // the given ones.
        if (filters != null) {
            extendedFilters = Arrays.copyOf(filters, filters.length + 1);
            extendedFilters[extendedFilters.length - 1] = new EmojiLengthFilter();
        }

        super.setFilters(extendedFilters);
    }
}
