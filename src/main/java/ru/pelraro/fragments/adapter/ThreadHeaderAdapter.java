/*
 * Shows a single header row for a mail thread: its subject plus unread, flag and overflow
 * controls. The action mode is fixed in the constructor. In two-pane layouts it is NOTHING;
 * otherwise it comes from the stored configuration. Binding hides the flag or overflow control
 * when the mode puts it on the toolbar. Otherwise the controls show the thread's state and are
 * enabled per actionsEnabled. The holder reads the click listeners when it is created, so the
 * setters must be called before the RecyclerView creates the header.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.view.CheckableImageView;

public class ThreadHeaderAdapter extends RecyclerView.Adapter {
    /**
     * Must be non-null whenever the header is bound.
     */
    private MailThreadRepresentation thread;
    private final Configuration.ThreadViewActionMode actionMode;
    private Context context;
    private View.OnClickListener onUnreadClick;
    private View.OnClickListener onFlagClick;
    private View.OnClickListener onOverflowClick;
    private final LayoutInflater inflater;
    /**
     * Starts true; the setter rebinds so the controls' enabled state follows it.
     */
    private boolean actionsEnabled = true;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderViewHolder) holder, position);
    }

    /**
     * An inner class, so it reads the outer adapter's context and current listeners. The selection
     * callbacks only store values that nothing in this adapter reads.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements ItemSelectionListener {
        private final CheckableImageView unreadView;
        private final CheckableImageView flagView;
        private final CheckableImageView overflowView;
        private final TextView subjectView;
        private int position;
        private int count;

        @Override
        public void onItemSelected(int position) {
            this.position = position;
        }

        @Override
        public void onItemDeselected(int count) {
            this.count = count;
        }

        public HeaderViewHolder(ViewGroup headerRoot) {
            super(headerRoot);
            unreadView = (CheckableImageView) headerRoot.findViewById(R.id.thread_header_unread);
            unreadView.setImageDrawable(MailViewFragment.createContainer(context));
            // Listeners are copied now; a later setUnreadClickListener call does not reach this
            // holder.
            unreadView.setOnClickListener(onUnreadClick);
            flagView = (CheckableImageView) headerRoot.findViewById(R.id.thread_header_flag);
            flagView.setOnClickListener(onFlagClick);
            flagView.setImageDrawable(MailViewFragment.getFlagIcon(context));
            overflowView = (CheckableImageView) headerRoot.findViewById(R.id.thread_header_overflow);
            overflowView.setOnClickListener(onOverflowClick);
            subjectView = (TextView) headerRoot.findViewById(R.id.thread_header_subject);
        }
    }

    public int getItemCount() {
        // There is always exactly one row, the header.
        return 1;
    }

    public ThreadHeaderAdapter(Context context, MailThreadRepresentation thread) {
        super();
        this.context = context;
        this.thread = thread;
        inflater = LayoutInflater.from(context);
        // Two-pane layouts always use NOTHING, whatever the stored configuration says.
        actionMode = SlideStackActivity.hasTwoPanes(context.getResources()) ?
                Configuration.ThreadViewActionMode.NOTHING
                : ConfigurationRepository.from(context).getConfiguration().getThreadViewActionsMode();
    }

    public void setThread(MailThreadRepresentation thread) {
        this.thread = thread;
        // Rebinds the header so the subject and checked states follow the new thread.
        notifyDataSetChanged();
    }

    public void setActionsEnabled(boolean actionsEnabled) {
        this.actionsEnabled = actionsEnabled;
        notifyDataSetChanged();
    }

    public void setUnreadClickListener(View.OnClickListener listener) {
        // Does not rebind; only holders created afterwards get this listener.
        onUnreadClick = listener;
    }

    public void setFlagClickListener(View.OnClickListener listener) {
        onFlagClick = listener;
    }

    public void setOverflowClickListener(View.OnClickListener listener) {
        onOverflowClick = listener;
    }

    public HeaderViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        return new HeaderViewHolder((ViewGroup) inflater.inflate(R.layout.thread_mail_list_header, parent, false));
    }

    public MailThreadRepresentation getThread() {
        return thread;
    }

    public void bindHeader(HeaderViewHolder vh, int position) {
        // A null or empty subject shows the empty-subject string instead.
        String subject = TextUtils.isEmpty(thread.getSubject()) ? context.getString(R.string.mailbox_mailmessage_empty_subject)
                : thread.getSubject();
        vh.subjectView.setText(subject);
        // When the flag is shown on the toolbar, the header copy is hidden and its state is not
        // updated.
        if (actionMode.needShowFlagOnToolbar()) {
            vh.flagView.setVisibility(View.GONE);
        } else {
            vh.flagView.setVisibility(View.VISIBLE);
            vh.flagView.setChecked(thread.isFlagged());
            vh.flagView.setEnabled(actionsEnabled);
        }
        // The unread control is always visible, whatever the action mode.
        vh.unreadView.setChecked(thread.isUnread());
        vh.unreadView.setEnabled(actionsEnabled);

        if (actionMode.needShowFunctionOnToolbar()) {
            vh.overflowView.setVisibility(View.GONE);
        } else {
            vh.overflowView.setVisibility(View.VISIBLE);
            vh.overflowView.setEnabled(actionsEnabled);
        }
    }
}
