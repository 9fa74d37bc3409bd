// Stands in for com.nobu_games.android.view.web.MailMessageContainer (read-screen container library, no
// registry serves it): a vertical scroll view holding header, message web view and footer; it reports
// its scrolls and taps and shows/hides the toolbar while scrolling.
package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.pelraro.uikit.actionbar.ActionBarHelper;

public class MailMessageContainer extends ScrollView {

    public interface ScrollListener {
        void onScrollChanged(MailMessageContainer container, int l, int t);
    }

    public interface ClickListener {
        void onClicked();
    }

    private final LinearLayout mContent;
    private final FrameLayout mHeaderFrame;
    private final FrameLayout mFooterFrame;
    private final MailWebView mWebView;
    private ScrollListener mScrollListener;
    private ClickListener mClickListener;
    private ActionBarHelper mToolbarAnimator;
    private int mContentHeight;
    private boolean mNeedDrawBody = true;
    private float mDownX;
    private float mDownY;

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderFrame = new FrameLayout(context);
        mWebView = new MailWebView(context);
        mFooterFrame = new FrameLayout(context);
        mContent.addView(mHeaderFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent.addView(mFooterFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mContent, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public MailWebView getWebView() {
        return mWebView;
    }

    public void setHeader(View header) {
        replace(mHeaderFrame, header);
    }

    public void setFooter(View footer) {
        replace(mFooterFrame, footer);
    }

    private static void replace(FrameLayout frame, View view) {
        if (view != null && view.getParent() == frame) {
            return;
        }
        frame.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frame.addView(view);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void setToolbarAnimator(ActionBarHelper toolbarAnimator) {
        mToolbarAnimator = toolbarAnimator;
    }

    /** When false the message body is kept out of sight (header and footer only). */
    public void setNeedDrawBody(boolean needDrawBody) {
        mNeedDrawBody = needDrawBody;
        mWebView.setVisibility(needDrawBody ? mWebView.getVisibility() : View.GONE);
    }

    /** Height of the rendered message body, as measured by the page. */
    public void setContentHeight(int contentHeight) {
        mContentHeight = contentHeight;
        requestLayout();
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public int getScrollContainerY() {
        return getScrollY();
    }

    public int getMaxScrollContainerY() {
        return Math.max(0, mContent.getHeight() - getHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mToolbarAnimator != null && t != oldt) {
            // Scrolling down hides the toolbar, scrolling up shows it.
            mToolbarAnimator.update(t < oldt || t <= 0, true);
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(this, l, t);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mClickListener != null) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(ev.getX() - mDownX) < slop && Math.abs(ev.getY() - mDownY) < slop) {
                mClickListener.onClicked();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
