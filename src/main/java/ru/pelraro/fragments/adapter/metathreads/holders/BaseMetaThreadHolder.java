/*
 * Binds one MetaThread to a list row and routes the row's taps. bind stores the item and fills the
 * title, date and counter from it and the current configuration. It then gives the domains area to
 * the MetaThreadDomainsBinder, passing this holder as the MetaThreadViewBinder, and gives the left
 * part to the subclass's bindIcon. The views are looked up once in the constructor and reused on
 * every rebind. A tap on the container opens the bound thread through MetaThreadActions, while
 * toggleSelection asks the selection listener for the opposite of the last state given to
 * applyColors, so applyColors has to be kept in step with the adapter's selection.
 */
package ru.pelraro.fragments.adapter.metathreads.holders;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Iterator;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadDomainsBinder;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadViewBinder;
import ru.pelraro.fragments.adapter.strategies.AdapterItemHolder;
import ru.pelraro.mailbox.OnMailItemSelectedListener.SelectionChangedReason;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;
import ru.pelraro.util.TimeFormatter;

/**
 * A meta thread row: the category name, date and counter, then either the last domains or one
 * subject line per domain. A tap on the row opens the meta thread; the variants differ by what
 * stands on the left (category icon or checkbox) and by whether subjects may be shown.
 */
public abstract class BaseMetaThreadHolder extends AdapterItemHolder implements MetaThreadViewBinder {

    private final Context mContext;
    private final MetaThreadSelectionListener mSelectionListener;
    private final MetaThreadActions mActions;
    private final MetaThreadDomainsBinder mDomainsBinder;
    private final View mContainer;
    private final TextView mTitle;
    private final TextView mDate;
    private final TextView mCounter;
    private final TextView mDomains;
    private final View mSubjectsContainer;
    /**
     * Null until the first bind; both click paths check it, so taps on a row that was never bound
     * do nothing.
     */
    private MetaThread mThread;
    /**
     * Set only by applyColors and never from the item, so a rebind keeps the previous row's
     * selection until applyColors is called again.
     */
    private boolean mSelected;

    public BaseMetaThreadHolder(ViewGroup root, Context context, MetaThreadSelectionListener selectionListener,
                                MetaThreadActions actions, MetaThreadDomainsBinder domainsBinder) {
        super(root);
        mContext = context;
        mSelectionListener = selectionListener;
        mActions = actions;
        mDomainsBinder = domainsBinder;
        View container = root.findViewById(R.id.container);
        // Layouts without a container view use the root itself as the click and selection target.
        mContainer = container != null ? container : root;
        mTitle = (TextView) root.findViewById(R.id.address);
        mDate = (TextView) root.findViewById(R.id.date);
        mCounter = (TextView) root.findViewById(R.id.counter);
        mDomains = (TextView) root.findViewById(R.id.domains);
        mSubjectsContainer = root.findViewById(R.id.subjects_container);
        // mThread is read at tap time, so a recycled holder opens whichever thread it was last
        // bound to.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mThread != null) {
                    mActions.onClick(mThread);
                }
            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    public MetaThread getThread() {
        return mThread;
    }

    public void bind(@NonNull MetaThread item) {
        mThread = item;
        // The configuration is read on each bind, so a changed counter setting shows up as rows
        // are rebound.
        Configuration configuration = ConfigurationRepository.from(mContext).getConfiguration();
        mTitle.setText(item.getFolderName());
        mTitle.setTypeface(null, item.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        mDate.setText(TimeFormatter.getInstance().formatTime(item.getDate(), mContext));
        // With the "new" counter on, the counter shows the mails that came since the last visit.
        long count = configuration.isMetaThreadsNewCounterEnabled() ? item.getNewEmailsCount() : item.getUnreadCount();
        // A count of 0 hides the counter instead of showing "0"; the text is still set so a later
        // visible state is never stale.
        mCounter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mCounter.setText(String.valueOf(count));
        // The binder gets the same configuration as the counter above; bindIcon runs last so the
        // subclass draws the left part for the item just stored.
        mDomainsBinder.bind(this, mContext, item, configuration);
        bindIcon(item);
    }

    /**
     * The left part of the row: category icon or checkbox.
     */
    protected abstract void bindIcon(@NonNull MetaThread item);

    public void applyColors(boolean selected) {
        mSelected = selected;
        mContainer.setSelected(selected);
    }

    protected boolean isSelected() {
        return mSelected;
    }

    /**
     * Turns the row's selection over, as a tap on its icon or checkbox does.
     */
    protected void toggleSelection() {
        if (mThread != null) {
            // The holder does not flip mSelected itself: a row last painted selected reports false
            // here, and its look changes only when the adapter answers with applyColors.
            mSelectionListener.onThreadSelectionChanged(mThread, !mSelected, SelectionChangedReason.AVATAR_CLICK);
        }
    }

    @Override
    public View getSubjectsContainer() {
        return mSubjectsContainer;
    }

    @Override
    public TextView getDomainsView() {
        return mDomains;
    }

    @Override
    public void bindSubject(Context context, int subjectViewId, Iterator<String> domains, MetaThread item, int maxLines) {
        TextView subjectView = (TextView) mSubjectsContainer.findViewById(subjectViewId);
        if (!domains.hasNext()) {
            subjectView.setVisibility(View.GONE);
            return;
        }
        String domain = domains.next();
        String subject = null;
        for (MetaThread.LastSender sender : item.getLastSenders()) {
            // Exact, case-sensitive match on the sender name; if several senders share the name,
            // the first one's subject is used.
            if (domain.equals(sender.getName())) {
                subject = sender.getSubject();
                break;
            }
        }
        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.mailbox_mailmessage_empty_subject);
        }
        // "domain subject", the domain in bold.
        SpannableStringBuilder text = new SpannableStringBuilder(domain);
        // The bold span covers only the domain's characters, e.g. 0 to 7 for "example";
        // EXCLUSIVE_EXCLUSIVE keeps the appended space and subject from taking the span.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, domain.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(' ').append(subject);
        // Set on every call because the subject views are reused across rows with different
        // limits.
        subjectView.setMaxLines(maxLines);
        subjectView.setText(text);
        subjectView.setVisibility(View.VISIBLE);
    }
}
