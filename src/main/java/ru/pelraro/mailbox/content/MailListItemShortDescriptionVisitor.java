/*
 * Builds short one-line debug descriptions of mail list items, choosing the format by item type
 * through the visitor callbacks, and joins them for a whole list.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

public class MailListItemShortDescriptionVisitor implements MailListItemVisitor<String> {

    @Override
    public String visitMessage(MailMessage mailMessage) {
        return "MailMessage(id="+mailMessage.getMailMessageId()+", folderId="+mailMessage.getFolderId()+")";
    }

    @Override
    public String visitRepresentation(MailThreadRepresentation mailThreadRepresentation) {
        return "MailThreadRepresentation(lastMessageId="+mailThreadRepresentation.getLastMessageId()+", threadId="+mailThreadRepresentation.getMailThreadId()+", folderId="+mailThreadRepresentation.getFolderId()+")";
    }

    @Override
    public String visitThread(MailThread mailThread) {
        return "MailThread(id="+mailThread.getId()+")";
    }

    @Override
    public String visitMetaThread(MetaThread mailThread) {
        // Unlike the other formats, the folder id appears here without a field label.
        return "MetaThread("+mailThread.getFolderId()+")";
    }

    /**
     * Appends one description per item, each followed by a newline, including the last. An empty
     * list yields an empty string, and a list of two messages yields two MailMessage(...) lines,
     * each ending in a newline.
     */
    public static <V extends MailListItem<?>> String prepareListDescription(List<V> mailListItems) {
        // One stateless visitor is reused for every item.
        final MailListItemShortDescriptionVisitor visitor = new MailListItemShortDescriptionVisitor();
        StringBuilder sb = new StringBuilder();
        for (MailListItem<?> mailListItem : mailListItems) {
            sb.append(mailListItem.acceptVisitor(visitor));
            sb.append("\n");
        }
        return sb.toString();
    }
}
