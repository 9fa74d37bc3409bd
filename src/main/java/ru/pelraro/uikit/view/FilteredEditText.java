package ru.pelraro.uikit.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

import java.util.Arrays;

import ru.pelraro.uikit.utils.EmojiLengthFilter;

/**
 * Edit text that appends {@link EmojiLengthFilter} to any filters set, so a length limit never
 * leaves half an emoji.
 */
public class FilteredEditText extends AppCompatEditText {

    public FilteredEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        InputFilter[] extended = filters;
        if (filters != null) {
            extended = Arrays.copyOf(filters, filters.length + 1);
            extended[extended.length - 1] = new EmojiLengthFilter();
        }
        super.setFilters(extended);
    }
}
