/*
 * Decides whether a mail list item is the one described by a HeaderInfo. A message matches by
 * message id and a thread representation by thread id, while threads and meta threads are always
 * reported as no match.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.header.HeaderInfo;

public class MailListItemHeaderMatcherVisitor implements MailListItemVisitor<Boolean> {

    @NonNull
    private final HeaderInfo mHeaderInfo;

    public MailListItemHeaderMatcherVisitor(@NonNull HeaderInfo headerInfo) {
        mHeaderInfo = headerInfo;
    }
    @Override
    public Boolean visitMessage(MailMessage mailMessage) {
        return mHeaderInfo.getMailMessageId().equals(mailMessage.getMailMessageId());
    }

    @Override
    public Boolean visitRepresentation(MailThreadRepresentation mailThreadRepresentation) {
        // An empty or null header thread id never matches, and checking it first keeps equals from
        // being called on null.
        return !TextUtils.isEmpty(mHeaderInfo.getThreadId()) && mHeaderInfo.getThreadId().equals(mailThreadRepresentation.getMailThreadId());
    }

    @Override
    public Boolean visitThread(MailThread mailThread) {
        return false;
    }

    @Override
    public Boolean visitMetaThread(MetaThread mailThread) {
        return false;
    }
}
