/*
 * Adapts ThreadAdapter to thread summary rows. A header is matched by thread id, and quick-action
 * rows come from a ThreadRepresentationItemFactory. Both selectability checks cast the item to
 * MailThreadRepresentation and pass it to isThreadSelectable. That method allows every thread, so
 * a subclass overrides one method to limit selection. An item of any other type makes those casts
 * throw ClassCastException.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.fragments.adapter.viewfactory.ItemFactory;
import ru.pelraro.fragments.adapter.viewfactory.ThreadRepresentationItemFactory;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.MailThreadIdMatcher;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class ThreadListAdapter extends ThreadAdapter {

    public ThreadListAdapter(Context context, OnMailItemSelectedListener listener) {
        super(context, listener);
    }

    @Override
    protected BaseMailMessagesAdapter.ItemMatcher<MailThreadRepresentation> createHeaderMatcher(HeaderInfo headerInfo) {
        // Headers are matched by thread id, not message id.
        return new MailThreadIdMatcher(headerInfo.getThreadId());
    }

    @Override
    protected ItemFactory createQuickActionsFactory(AccessCallBackHolder accessCallback) {
        // The factory gets the base adapter's click and long-click listeners along with this
        // adapter.
        return new ThreadRepresentationItemFactory(getContext(), this, avatarClickListener, itemLongClickListener, itemClickListener, longItemClickListener);
    }

    @Override
    protected boolean isItemSelectable(MailListItem item) {
        return isThreadSelectable((MailThreadRepresentation) item);
    }

    @Override
    protected boolean isItemSelectable(MailItem item) {
        return isThreadSelectable((MailThreadRepresentation) item);
    }

    protected boolean isThreadSelectable(MailThreadRepresentation mailItem) {
        // Default hook: every thread can be selected.
        return true;
    }
}
