/*
 * Fills one mail list row from a MailItem and keeps it in step with the list's selection state,
 * which lives in the AdapterConfig. bindItem runs a fixed sequence of steps: position tag,
 * address, sender, date, click and selection state, subject, icons, flag, stored item, priority
 * and unread. bindAccessDenied blanks most of the row instead. For sent, draft and outbox items
 * the row shows recipients, and otherwise the sender. Dates and avatar URLs go through a TextCache
 * owned by each binder, and subclasses add avatars or snippets by overriding single steps.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.my.mail.R;

import java.util.Date;
import java.util.List;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.StringUtils;

@LogConfig(logTag = "MailViewType")
public abstract class MailItemBinder<T extends ItemView, V extends MailItem<?>, H extends MailItemHolder<T, V>>
        extends ItemDelegate<H, T, V> {

    private static final Log LOG = Log.getLog(MailViewFragment.class);
    private final Context context;
    private final AdapterConfig<V> dataSource;
    private final ImageLoaderRepository mailConfig;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    /**
     * Created with the binder and shared by all rows it binds, so equal dates and avatar keys are
     * formatted or built only once.
     */
    private final TextCache textCache = new TextCache();

    /**
     * Loaded once in the constructor and reused for every flag toggle; the same Animation objects
     * are set on whichever flag view changes.
     */
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private String superJsonKey;
    private String messageJsonKey;

    public MailItemBinder(Context context, AdapterConfig<V> dataSource,
                          View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        this.context = context;
        this.dataSource = dataSource;
        mailConfig = ImageLoaderRepository.from(getContext());
        this.clickListener = onClickListener;
        this.longClickListener = onLongClickListener;

        slideInAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.vertical_slide_in_anim);
        slideOutAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.vertical_slide_out_anim);

        superJsonKey = getContext().getResources().getString(R.string.test_meta_data_json_key_super);
        messageJsonKey = getContext().getResources().getString(R.string.test_meta_data_json_key_message);
    }

    protected Context getContext() {
        return context;
    }

    protected AdapterConfig<V> getDataSource() {
        return dataSource;
    }

    protected ImageLoaderRepository getMailConfig() {
        return mailConfig;
    }

    protected TextCache getTextCache() {
        return textCache;
    }

    @Override
    public void setClickHandlers(H holder, View itemView) {
        // The holder itself handles clicks and long clicks on the row container. The listeners
        // given to the constructor go to the selection view instead, in bindClickState.
        holder.container.setOnLongClickListener(holder);
        holder.container.setOnClickListener(holder);
    }

    @Override
    public void bindItem(View view, H holder, V item, int position) {
        // The holder's adapter position is stored, not the position argument.
        setPositionTag(view, holder.getAdapterPosition());
        bindSubjectLine(holder, item);
        bindSender(holder, item);
        bindAddressLine(holder, item);
        // bindClickState sets the container's selected state from the data source. bindSelection
        // runs afterwards and can only turn it on, so this order lets a header match win when
        // nothing is selected.
        bindClickState(view, holder, item);
        bindSubject(holder, item);
        bindSelection(holder, item);
        setVisibleIf(holder.views.attach, item.hasAttach());
        setVisibleIf(holder.views.forwarded, item.isForwarded());
        setVisibleIf(holder.views.replied, item.isReplied());
        bindTransactionCategory(holder, item);
        bindFlagged(holder, item);
        // bindFlagged compares against holder.flagged and holder.getItem() from the previous bind,
        // and setCurrentItem only replaces the stored item afterwards.
        setCurrentItem(holder, item);
        bindPriority(holder, item);
        bindUnread(holder, item);
    }

    private void bindTransactionCategory(H holder, V item) {
        // Restricted categories are always hidden; otherwise the icon is hidden when there is
        // no transaction info.
        if (MailItemTransactionCategory.getVisibilityRestrictedCategories().contains(item.getTransactionCategory())) {
            holder.views.transactionCategory.setVisibility(View.GONE);
        } else {
            MailItemTransactionCategory.TransactionInfo transactionInfo = item.getTransactionCategory().getTransactionInfo();
            if (transactionInfo != null) {
                holder.views.transactionCategory.setVisibility(View.VISIBLE);

                // The drawable is tinted with the category's colour resource before it is set; a
                // null drawable is set as it is, without a tint.
                Drawable drawable = getContext().getDrawable(transactionInfo.getDrawableResId());
                if (drawable != null) {
                    drawable.setTint(ContextCompat.getColor(getContext(), transactionInfo.getColorResId()));
                }
                holder.views.transactionCategory.setImageDrawable(drawable);
            } else {
                holder.views.transactionCategory.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindAccessDenied(View view, H holder, V item, int position) {
        setPositionTag(holder.itemView, holder.getAdapterPosition());
        holder.views.address.setText(getContext().getString(R.string.access_denied));
        holder.views.address.setUnread(false);

        holder.views.unreadIndicator.setVisibility(View.GONE);
        holder.views.attach.setVisibility(View.GONE);
        holder.views.forwarded.setVisibility(View.GONE);
        holder.views.replied.setVisibility(View.GONE);
        holder.views.priority.setVisibility(View.GONE);
        holder.views.flag.setVisibility(View.GONE);
        holder.views.transactionCategory.setVisibility(View.GONE);
        if (holder.views.subject != null) {
            holder.views.subject.setVisibility(View.GONE);
        }

        // Unlike the icons, the date, stored item, click handling and selection state are still
        // bound as they are for a normal row.
        bindAddressLine(holder, item);
        setCurrentItem(holder, item);
        bindClickState(holder.itemView, holder, item);
        bindSelection(holder, item);
    }

    void setPositionTag(View view, int position) {
        // The position is stored under the R.id.mail_list key, so other tags on the same view are
        // not replaced.
        view.setTag(R.id.mail_list, position);
    }

    /**
     * Rows with a sender line of their own (message rows of mixed-folder lists) fill it here; plain
     * rows have none.
     */
    public void bindSender(H holder, V item) {
    }

    void bindAddressLine(H holder, V item) {
        final String text = getDateText(getContext(), item);
        // setText is skipped when the date string has not changed, so rebinding the same item
        // leaves the view untouched.
        if (!holder.views.date.getText().toString().equals(text)) {
            holder.views.date.setText(text);
        }
    }

    public void bindSubjectLine(H holder, V item) {
        holder.views.address.setHorizontallyScrolling(true);
        String subjectLine = getDisplayName(item);
        subjectLine = StringUtils.normalize(subjectLine);

        if (!holder.views.address.getText().toString().equals(subjectLine)) {
            holder.views.address.setText(subjectLine);
        }
    }

    /**
     * The text of the address line.
     */
    protected String getDisplayName(V item) {
        return getAddressText(item);
    }

    protected String getAddressText(V item) {
        if (isOutgoing(item)) {
            return item.getParsedTo().getAddrsConcise(getContext());
        } else {
            return item.getParsedFrom().getAddrsConcise(getContext());
        }
    }

    void bindUnread(H holder, V item) {
        holder.views.address.setUnread(item.isUnread());
        holder.views.unreadIndicator.setVisibility(item.isUnread() ? View.VISIBLE : View.GONE);
    }

    void bindFlagged(H holder, V item) {
        // The animation only runs when the same item is rebound with a changed flag. A recycled
        // row showing another item, or an unchanged flag, just switches visibility. Example:
        // stored flagged is false, the same item is now flagged, and true ^ false is true, so the
        // slide-in plays.
        boolean animate = isFlagChanged(item, holder);
        setFlagAnimated(holder.views.flag, item.isFlagged(), animate);
        // Stored so that the next bind of this holder can detect a flag change.
        holder.flagged = item.isFlagged();
    }

    void setCurrentItem(H holder, V item) {
        holder.item = item;
    }

    void setVisibleIf(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    void setFlagAnimated(View imageView, boolean show, boolean animate) {
        animateView(imageView, show, animate);
        // setAnimation runs first, with null when not animating, which also clears any animation
        // left from an earlier bind.
        imageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void animateView(View imageView, boolean show, boolean animate) {
        Animation anim = getVisibilityAnimation(show);
        if (!animate) {
            anim = null;
        }
        imageView.setAnimation(anim);
    }

    private boolean isFlagChanged(V item, MailItemHolder holder) {
        return (item.equals(holder.getItem())) && (item.isFlagged() ^ holder.flagged);
    }

    private Animation getVisibilityAnimation(boolean isVisible) {
        return (isVisible) ? slideInAnimation : slideOutAnimation;
    }

    void bindPriority(H holder, V item) {
        final boolean visible = item.getPriority().isIconVisible();
        setVisibleIf(holder.views.priority, visible);
        // The icon resource is only set when visible, so a hidden priority view keeps whatever
        // image it had.
        if (visible) {
            holder.views.priority.setImageResource(item.getPriority().getIconImageResId());
        }
    }

    public void bindSelection(H holder, V item) {
        // This can only set the container selected and never clears it; clearing is left to
        // bindClickState, which runs earlier in bindItem.
        if (dataSource.matchesHeader(item) && dataSource.getSelectedCount() == 0) {
            holder.container.setSelected(true);
        }
    }

    void bindClickState(View view, H holder, V item) {
        boolean isAnimationSkipped = holder.skipAnimation;
        // When selection is locked, an item for which isAbsent returns true is selected through
        // the data source during binding, with reason UNKNOWN, and its flag passed on below is
        // forced to false.
        if (dataSource.isSelectionLocked()) {
            if(dataSource.isAbsent(item.getId().toString()) == true) {
                dataSource.setItemSelected(item, true, true, OnMailItemSelectedListener.SelectionChangedReason.UNKNOWN);
                isAnimationSkipped = false;
            }
        }
        // The selection view carries the item as its plain tag and the row view under
        // R.id.mail_list, and it gets the constructor's listeners, so one listener shared by all
        // rows can read both from the clicked view.
        holder.views.selectionView.setTag(item);
        holder.views.selectionView.setOnClickListener(clickListener);
        holder.views.selectionView.setOnLongClickListener(longClickListener);
        holder.views.selectionView.setTag(R.id.mail_list, view);
        // The holder's skipAnimation value is passed on for this one bind and then reset to false,
        // so it only affects the first bind after it is set.
        bindSelectionState(view, holder, item, isAnimationSkipped);
        holder.skipAnimation = false;
        // This runs after bindSelectionState and after any auto-selection above, so the container
        // matches the data source at the end of this call.
        holder.container.setSelected(dataSource.isSelected(item.getId().toString()));
    }

    void bindSelectionState(View view, H holder, V item, boolean skipAnimation) {
        holder.views.checkbox.setChecked(dataSource.isSelected(item.getId().toString()));
    }

    public void bindSubject(MailItemHolder<T, V> holder, V item) {
        holder.views.subject.setHorizontallyScrolling(true);
        holder.views.subject.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(item.getSubject())) {
            holder.views.subject.setText(context.getString(R.string.mailbox_mailmessage_empty_subject));
        } else {
            String subject = item.getSubject();
            holder.views.subject.setText(subject);
        }
        holder.views.subject.setUnread(item.isUnread());
    }

    String getDateText(Context context, V item) {
        // Outbox items use the send date, and a send date of zero or less gives an empty string;
        // items in every other folder format item.getDate().
        if (MailBoxFolder.isOutbox(item.getFolderId())) {
            if (item.getSendDate() > 0) {
                return getTextCache().getFormattedDate(context, new Date(item.getSendDate()));
            } else {
                return "";
            }
        } else {
            return getTextCache().getFormattedDate(context, item.getDate());
        }
    }

    protected List<String> getEmails(V item) {
        if (isOutgoing(item)) {
            return item.getParsedTo().getEmails();
        } else {
            return item.getParsedFrom().getEmails();
        }
    }

    /**
     * Sent, draft and outbox folders count as outgoing. This choice decides whether
     * getAddressText, getEmails, getName and getEmail read the recipients or the sender.
     */
    protected boolean isOutgoing(V item) {
        long folderId = item.getFolderId();
        return MailBoxFolder.isSent(folderId) || MailBoxFolder.isDraft(folderId) || MailBoxFolder.isOutbox(folderId);
    }

    protected String getName(V item) {
        if (isOutgoing(item)) {
            return item.getParsedTo().getName();
        } else {
            return item.getParsedFrom().getName();
        }
    }

    protected String getEmail(V item) {
        if (isOutgoing(item)) {
            return item.getParsedTo().getEmail();
        } else {
            return item.getParsedFrom().getEmail();
        }
    }
}
