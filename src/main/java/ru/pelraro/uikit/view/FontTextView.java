package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Text view whose font can be switched at run time; as an "action" it is drawn underlined and
 * takes clicks.
 */
public class FontTextView extends AppCompatTextView {

    private static final Map<String, Typeface> sFonts = new HashMap<>();

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Typefaces are created once per family and shared.
     */
    public static synchronized Typeface obtainFont(String family) {
        Typeface typeface = sFonts.get(family);
        if (typeface == null) {
            typeface = Typeface.create(family, Typeface.NORMAL);
            sFonts.put(family, typeface);
        }
        return typeface;
    }

    public void applyFont(Typeface typeface) {
        setTypeface(typeface);
    }

    public void setActionEnabled(boolean enabled) {
        int flags = getPaintFlags();
        setPaintFlags(enabled ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        setClickable(enabled);
    }
}
