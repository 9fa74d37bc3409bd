package ru.pelraro.mailbox.content;

/**
 * How many messages a list item stands for: a message is one, a thread or meta thread counts all
 * its messages.
 */
public class MailListItemCountVisitor implements MailListItemVisitor<Integer> {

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
