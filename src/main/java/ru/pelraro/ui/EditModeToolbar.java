package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar shown over the list in edit mode. Set as its own click listener it takes the taps that
 * miss its buttons, so they do not reach the items lying under it.
 */
public class EditModeToolbar extends Toolbar implements View.OnClickListener {

    public EditModeToolbar(Context context) {
        super(context);
    }

    public EditModeToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditModeToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
        // the tap is consumed here; the buttons of the bar have listeners of their own
    }
}
