package ru.pelraro.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

/**
 * Field of the registration/phone screens: an input with a floating label above it.
 */
public class RegView extends TextInputLayout {

    public RegView(Context context) {
        super(context);
    }

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLabel(CharSequence label) {
        setHint(label);
    }
}
