package ru.pelraro.view.letterview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Address block the user edits: address bubbles plus a text input. Its listeners hear about
 * changes of the bubbles and of the typed text.
 */
public class EditableLetterView extends LetterView {

    public EditableLetterView(Context context) {
        super(context);
    }

    public EditableLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told when address bubbles are added or removed.
     */
    public interface EditableLetterViewListener {
        void onItemsChanged();
    }

    /**
     * Told when the typed text changes.
     */
    public interface EditableLetterViewChangeListener {
        void onChanged();
    }
}
