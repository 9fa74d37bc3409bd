package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view that shows the selected row: highlighted text is bold and the view is activated, so
 * its colour state lists can react.
 */
public class HighlightedTextView extends AppCompatTextView {

    public HighlightedTextView(Context context) {
        super(context);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlighted(boolean highlighted) {
        setTypeface(Typeface.create(getTypeface(), highlighted ? Typeface.BOLD : Typeface.NORMAL));
        setActivated(highlighted);
    }
}
