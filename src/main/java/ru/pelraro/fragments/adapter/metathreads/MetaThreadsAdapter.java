/*
 * Shows a list of meta threads as rows with quick actions. setThreads replaces the whole list and
 * refreshes it, and ids come from each thread's getId with stable ids turned on. Binding fills the
 * title and the unread counter, and makes the row clickable only while selection mode is off, a
 * state kept by updateSelectionState. Row taps and both quick actions are reported to the actions
 * listener, and the selected count is always 0.
 */
package ru.pelraro.fragments.adapter.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.adapter.SelectionSupport;
import ru.pelraro.fragments.view.quickactions.QuickActionsProvider;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.ItemSelectionController;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * The meta thread rows (social, newsletters, ...) of a mail list. A tap opens the meta thread; the
 * quick actions mark it read or move it to the bin. Meta threads take no part in selection: in
 * edit mode they are not clickable.
 */
public class MetaThreadsAdapter extends QuickActionsAdapter implements SelectionSupport.SelectionCallbacks {

    @NonNull
    private final MetaThreadActionsListener mActionsListener;
    /**
     * An own copy: setThreads copies the given list, so later changes to the caller's list show
     * only after setThreads is called again.
     */
    private final List<MetaThread> mThreads = new ArrayList<>();
    @Nullable
    private ItemSelectionController mSelectionController;
    private boolean mSelectionActive;

    public MetaThreadsAdapter(@NonNull Context context, @NonNull MetaThreadActionsListener actionsListener) {
        super(context);
        mActionsListener = actionsListener;
        // Stable ids assume getId is unique among the threads shown at one time.
        setHasStableIds(true);
    }

    public void setSelectionController(@Nullable ItemSelectionController selectionController) {
        mSelectionController = selectionController;
    }

    /**
     * An empty list clears every row.
     */
    public void setThreads(@NonNull List<MetaThread> threads) {
        mThreads.clear();
        mThreads.addAll(threads);
        notifyDataSetChanged();
    }

    public MetaThread getItem(int position) {
        return mThreads.get(position);
    }

    @Override
    public int getItemCount() {
        return mThreads.size();
    }

    @Override
    public long getItemId(int position) {
        return mThreads.get(position).getId();
    }

    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.no_snippet_meta_thread_layout, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder createQuickActionViewHolder(QuickActionView view, int viewType) {
        return new MetaThreadHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The superclass binds its quick-action part first; the cast assumes every holder was made
        // by createQuickActionViewHolder.
        super.onBindViewHolder(holder, position);
        ((MetaThreadHolder) holder).bind(getItem(position), !mSelectionActive);
    }

    @Override
    public QuickActionsProvider getQuickActionsProvider(int dataIndex, Options options) {
        // The thread is looked up once here and captured by both click listeners, so each action
        // acts on this thread even if the list is replaced later.
        final MetaThread thread = getItem(dataIndex);
        Action markRead = new Action(R.drawable.ic_unread_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionsListener.onMarkRead(thread);
            }
        });
        Action moveToBin = new Action(R.drawable.ic_compose_attach_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionsListener.onMoveToBin(thread);
            }
        });
        // The actions are given in this order: mark read, then move to bin.
        return new ItemActions(Arrays.asList(markRead, moveToBin), options.getListener());
    }

    /**
     * Rows are redrawn only when the state flips and forceUpdate is set.
     */
    @Override
    public void updateSelectionState(boolean enabled, boolean forceUpdate) {
        // Example: going from off to on with forceUpdate true rebinds all rows, so they lose their
        // click listener. With forceUpdate false the flag still changes, but rows already bound
        // keep their old clickability until they are rebound.
        if (mSelectionActive != enabled && forceUpdate) {
            notifyDataSetChanged();
        }
        mSelectionActive = enabled;
    }

    /**
     * Meta threads are never selected.
     */
    @Override
    public int getSelectedCount() {
        return 0;
    }

    private class MetaThreadHolder extends QuickActionItem implements View.OnClickListener {

        private final TextView mTitle;
        private final TextView mCounter;
        private MetaThread mThread;

        MetaThreadHolder(QuickActionView view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.subject);
            mCounter = (TextView) view.findViewById(R.id.counter);
        }

        /**
         * A clickable value of false clears the row's click listener, so a tap then reaches no
         * one.
         */
        void bind(MetaThread thread, boolean clickable) {
            mThread = thread;
            if (mTitle != null) {
                mTitle.setText(thread.getFolderName());
            }
            if (mCounter != null) {
                // Example: 3 unread shows "3"; 0 hides the counter, though its text is still set
                // to "0".
                long unread = thread.getUnreadCount();
                mCounter.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                mCounter.setText(String.valueOf(unread));
            }
            itemView.setOnClickListener(clickable ? this : null);
        }

        @Override
        public void onClick(View v) {
            // mThread is null only before the first bind.
            if (mThread != null) {
                mActionsListener.onClick(mThread);
            }
        }
    }
}
