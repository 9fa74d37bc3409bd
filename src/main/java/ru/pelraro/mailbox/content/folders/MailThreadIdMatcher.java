package ru.pelraro.mailbox.content.folders;

import android.text.TextUtils;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Matches the thread representation of the thread the header shows; a header without a thread id
 * matches nothing.
 */
public class MailThreadIdMatcher implements BaseMailMessagesAdapter.ItemMatcher<MailThreadRepresentation> {

    private final String mThreadId;

    public MailThreadIdMatcher(String threadId) {
        mThreadId = threadId;
    }

    @Override
    public boolean isMatches(MailThreadRepresentation item) {
        return !TextUtils.isEmpty(mThreadId) && item != null && mThreadId.equals(item.getMailThreadId());
    }
}
