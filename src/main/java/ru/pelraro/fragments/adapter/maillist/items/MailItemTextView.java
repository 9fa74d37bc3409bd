package ru.pelraro.fragments.adapter.maillist.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text of a mail row that is shown bold while its mail is unread.
 */
public class MailItemTextView extends AppCompatTextView {

    public MailItemTextView(Context context) {
        super(context);
    }

    public MailItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnread(boolean unread) {
        setTypeface(Typeface.create(getTypeface(), unread ? Typeface.BOLD : Typeface.NORMAL));
    }
}
