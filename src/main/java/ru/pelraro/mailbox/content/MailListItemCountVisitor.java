package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * How many messages a list item stands for: a message is one, a thread or meta thread counts all
 * its messages.
 */
public class MailListItemCountVisitor implements MailListItemVisitor<Integer> {

    /** How many messages the items stand for together. */
    public static int count(List<? extends MailListItem<?>> items) {
        int count = 0;
        for (MailListItem<?> item : items) {
            count += item.acceptVisitor(new MailListItemCountVisitor());
        }
        return count;
    }

    @Override
    public Integer visitMessage(MailMessage mailMessage) {
        return 1;
    }

    @Override
    public Integer visitRepresentation(MailThreadRepresentation mailThreadRepresentation) {
        return mailThreadRepresentation.getMessagesCount();
    }

    @Override
    public Integer visitThread(MailThread mailThread) {
        return mailThread.getMessagesCount();
    }

    @Override
    public Integer visitMetaThread(MetaThread metaThread) {
        return metaThread.getMessagesCount();
    }
}
