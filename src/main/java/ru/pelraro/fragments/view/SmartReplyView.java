package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list of suggested short replies under a message. It lays out all its items at once (flow
 * layout), so it never scrolls by itself: the message container scrolls it.
 */
public class SmartReplyView extends RecyclerView {

    public SmartReplyView(Context context) {
        super(context);
        init();
    }

    public SmartReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setNestedScrollingEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
