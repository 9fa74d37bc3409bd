package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A banner laid out as a row of the mail list.
 */
public class MailsBannerView extends AbstractMailsItemView {

    public MailsBannerView(Context context) {
        super(context);
    }

    public MailsBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
