/*
 * Builds the row binders for thread summary rows (MailThreadRepresentation) in the same four
 * layouts as the message factory, plus the ThreadViewHolder they bind into. Unlike
 * ThreadItemFactory, these binders override neither sender getters nor subject binding, so those
 * come from the base binder classes. Each binder picks a layout from the thread_list_item family
 * and runs the base binding first. It then sets the message counter through showMessageCount, the
 * one piece of shared logic here.
 */
package ru.pelraro.fragments.adapter.viewfactory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.ThreadViewHolderBase;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsAvatarsItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsItemHolder;
import ru.pelraro.fragments.adapter.mailitem.AvatarsBinder;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.mailitem.MailListItemBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetAvatarBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetBinder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.adapter.items.views.ThreadViewHolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ThreadRepresentationItemFactory implements ItemFactory {

    private final Context context;
    private final AdapterConfig adapterConfig;
    private final View.OnClickListener onClickListener;
    private final View.OnLongClickListener onLongClickListener;
    /**
     * The two loaders and both listeners are stored only to be passed to each binder's
     * constructor; this class never calls them itself.
     */
    private final HolderCallback<MailItemHolder> avatarLoader;
    private final HolderCallback<MailItemHolder> snippetLoader;

    public ThreadRepresentationItemFactory(Context context, AdapterConfig adapterConfig, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                                           HolderCallback<MailItemHolder> avatarLoader, HolderCallback<MailItemHolder> snippetLoader) {
        this.context = context;
        this.adapterConfig = adapterConfig;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
        this.avatarLoader = avatarLoader;
        this.snippetLoader = snippetLoader;
    }

    @Override
    public ItemDelegate createListItem() {
        // Plain variant: the only change from the base binder is the layout and the counter set
        // after binding.
        return new MailListItemBinder<ThreadViewHolder, MailThreadRepresentation>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {

            @Override
            public void bindView(View view, MailItemHolder<ThreadViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                // The counter is set after super.bindView, so its visibility and text are the
                // final state for the row.
                super.bindView(view, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_list_item;
            }
        };
    }

    @Override
    public ItemDelegate createAvatarsItem() {
        return new AvatarsBinder<ThreadViewHolder, MailThreadRepresentation>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            // The holder here is ThreadViewHolderBase, which showMessageCount accepts because it
            // is a MailItemHolder subtype.
            @Override
            public void bindView(View container, ThreadViewHolderBase<ThreadViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindView(container, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_list_item_avatars;
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsAvatarsItem() {
        // Snippets-with-avatars variant, following the same bind-then-count pattern.
        return new SnippetAvatarBinder<ThreadViewHolder, MailThreadRepresentation>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            @Override
            public void bindView(View container, SnippetsAvatarsItemHolder<ThreadViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item,
                             int position) {
                super.bindView(container, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_list_item_snippets_avatars;
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsItem() {
        // Snippets variant; the snippet itself is left entirely to SnippetBinder.
        return new SnippetBinder<ThreadViewHolder, MailThreadRepresentation>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            @Override
            public void bindView(View container, SnippetsItemHolder<ThreadViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindView(container, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_list_item_snippets;
            }
        };
    }

    @Override
    public ItemView createViewHolder(ViewGroup parent) {
        // A new ThreadViewHolder is created on each call, and its counter view is what
        // showMessageCount updates.
        return new ThreadViewHolder(parent);
    }

    /**
     * The counter is shown only for threads with more than one actual message; a single-message or
     * empty thread hides it.
     */
    private void showMessageCount(MailItemHolder<ThreadViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item) {
        int messagesCount = item.getMailThread().getActualMessagesCount();
        if (messagesCount > 1) {
            // The min width is reset to 0 when the counter is visible, so its width follows the
            // text length.
            holder.views.counter.setMinWidth(0);
            holder.views.counter.setVisibility(View.VISIBLE);
            // Counts are capped for display: 42 shows "42", 999 shows "999", and 1500 shows
            // "999+".
            holder.views.counter.setText(messagesCount <= 999 ? String.valueOf(messagesCount) : "999+");
        } else {
            // INVISIBLE keeps the view in the layout, and the fixed min width from a dimension
            // resource makes rows without a counter reserve the same space.
            holder.views.counter.setMinWidth(context.getResources().getDimensionPixelSize(R.dimen.thread_counter_invisible_min_width));
            holder.views.counter.setVisibility(View.INVISIBLE);
        }
    }
}
