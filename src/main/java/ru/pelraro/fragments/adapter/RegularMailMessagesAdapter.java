/*
 * Mail message list adapter for plain MailMessage items drawn with ItemView. Beyond its base, it
 * only decides how a header is matched to list items: by the mail message id carried in the
 * HeaderInfo.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends MailMessagesAdapter<MailMessage, ItemView> {

    private static final Log log = Log.getLog(RegularMailMessagesAdapter.class);

    public RegularMailMessagesAdapter(Context context, OnMailItemSelectedListener listener) {
        super(context, listener);
    }

    @Override
    protected BaseMailMessagesAdapter.ItemMatcher<MailMessage> createHeaderMatcher(HeaderInfo headerInfo) {
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }
}
