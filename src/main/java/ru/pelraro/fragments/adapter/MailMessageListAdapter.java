/*
 * Adapts ThreadAdapter to single mail messages. A header is matched to a list item by the message
 * id taken from HeaderInfo. Quick-action rows come from a ThreadItemFactory that gets the access
 * callback along with the click listeners inherited from the base adapter.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.fragments.adapter.holder.view.MessageViewHolder;
import ru.pelraro.fragments.adapter.viewfactory.ItemFactory;
import ru.pelraro.fragments.adapter.viewfactory.ThreadItemFactory;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class MailMessageListAdapter extends ThreadAdapter<MailMessage, MessageViewHolder> {

    public MailMessageListAdapter(Context context, OnMailItemSelectedListener listener, AccessCallBackHolder accessCallback) {
        super(context, listener, accessCallback);
    }

    @Override
    protected BaseMailMessagesAdapter.ItemMatcher<MailMessage> createHeaderMatcher(HeaderInfo headerInfo) {
        // The header is matched by message id, not thread id.
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }

    @Override
    protected ItemFactory createQuickActionsFactory(AccessCallBackHolder accessCallback) {
        return new ThreadItemFactory(getContext(), this, accessCallback, avatarClickListener, itemLongClickListener, itemClickListener, longItemClickListener);
    }
}
