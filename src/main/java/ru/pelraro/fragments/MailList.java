package ru.pelraro.fragments;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The mails list. Its tutorial header is drawn by a decoration above item 0 and is not a child
 * view, so the list hands the touches on the header to it (its close button).
 */
public class MailList extends RecyclerView {

    private View mTutorialHeader;

    public MailList(Context context) {
        super(context);
    }

    public MailList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MailList(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addTutorialHeader(View header) {
        mTutorialHeader = header;
        invalidateItemDecorations();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int headerTop = mTutorialHeader == null ? Integer.MIN_VALUE : getTutorialHeaderTop();
        if (headerTop != Integer.MIN_VALUE
                && ev.getY() >= headerTop && ev.getY() < headerTop + mTutorialHeader.getHeight()) {
            MotionEvent event = MotionEvent.obtain(ev);
            event.offsetLocation(0, -headerTop);
            boolean handled = mTutorialHeader.dispatchTouchEvent(event);
            event.recycle();
            if (handled) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Where the decoration draws the header: just above item 0, or nowhere when it is scrolled away.
     */
    private int getTutorialHeaderTop() {
        if (getChildCount() == 0) {
            return Integer.MIN_VALUE;
        }
        View firstChild = getChildAt(0);
        return getChildAdapterPosition(firstChild) == 0 ? firstChild.getTop() - mTutorialHeader.getHeight() : Integer.MIN_VALUE;
    }
}
