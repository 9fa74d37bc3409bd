/*
 * Mail message adapter for search results, drawing MailMessage items with MailMessageItemView. It
 * matches headers to items by mail message id. It builds its quick actions item factory as a
 * MailMessageViewFactory wired to this adapter, its access callback holder and the click listeners
 * kept by its base class.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.fragments.adapter.strategies.views.MailMessageItemView;
import ru.pelraro.fragments.adapter.viewfactory.MailMessageViewFactory;
import ru.pelraro.fragments.adapter.viewfactory.ItemFactory;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SearchMailMessagesAdapter")
public class SearchMailMessagesAdapter extends MailMessagesAdapter<MailMessage, MailMessageItemView> {

    private static final Log log = Log.getLog(SearchMailMessagesAdapter.class);
    public SearchMailMessagesAdapter(Context context, OnMailItemSelectedListener listener, AccessCallBackHolder accessCallBackHolder) {
        super(context, listener, accessCallBackHolder);
    }

    @Override
    protected BaseMailMessagesAdapter.ItemMatcher<MailMessage> createHeaderMatcher(HeaderInfo headerInfo) {
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }

    @Override
    protected ItemFactory createQuickActionsFactory(AccessCallBackHolder accessCallBackHolder) {
        return new MailMessageViewFactory(getContext(), this, accessCallBackHolder, avatarClickListener,
                itemLongClickListener, itemClickListener, longItemClickListener);
    }


}
