package ru.pelraro.mailbox.content.folders;

import android.text.TextUtils;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Matches the message whose server id is the one the header shows; a header without a message id
 * matches nothing.
 */
public class MailMessageIdMatcher implements BaseMailMessagesAdapter.ItemMatcher<MailMessage> {

    private final String mMailMessageId;

    public MailMessageIdMatcher(String mailMessageId) {
        mMailMessageId = mailMessageId;
    }

    @Override
    public boolean isMatches(MailMessage item) {
        return !TextUtils.isEmpty(mMailMessageId) && item != null && mMailMessageId.equals(item.getMailMessageId());
    }
}
