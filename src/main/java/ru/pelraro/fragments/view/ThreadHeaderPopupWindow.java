/*
 * Inflates the popup layout, wires its five action views to one click handler and maps the clicked
 * view's id to one listener method. The popup is focusable and also closes on touches outside it.
 */
package ru.pelraro.fragments.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.my.mail.R;

/**
 * Drop-down of the thread header with the thread-wide actions; a pick closes the popup and goes to
 * the listener.
 */
public class ThreadHeaderPopupWindow extends PopupWindow implements View.OnClickListener {

    private final ActionMenuListener mListener;

    public ThreadHeaderPopupWindow(Activity activity, ActionMenuListener listener) {
        // The layout is inflated with no parent, and the popup wraps its content in both
        // directions.
        super(LayoutInflater.from(activity).inflate(R.layout.thread_header_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mListener = listener;
        View content = getContentView();
        content.findViewById(R.id.thread_popup_refresh).setOnClickListener(this);
        content.findViewById(R.id.thread_popup_move).setOnClickListener(this);
        content.findViewById(R.id.thread_popup_spam).setOnClickListener(this);
        content.findViewById(R.id.thread_popup_archive).setOnClickListener(this);
        content.findViewById(R.id.thread_popup_delete).setOnClickListener(this);
        setOutsideTouchable(true);
    }

    @Override
    public void onClick(View view) {
        // The popup is dismissed before the id is checked, so it closes on every click, even one
        // whose id matches no action.
        dismiss();
        int id = view.getId();
        if (id == R.id.thread_popup_refresh) {
            mListener.onRefresh();
        } else if (id == R.id.thread_popup_move) {
            mListener.onMove();
        } else if (id == R.id.thread_popup_spam) {
            mListener.onSpam();
        } else if (id == R.id.thread_popup_archive) {
            mListener.onArchive();
        } else if (id == R.id.thread_popup_delete) {
            mListener.onDelete();
        }
    }
}
