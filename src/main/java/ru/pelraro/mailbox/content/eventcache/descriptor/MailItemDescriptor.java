package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.Objects;

import ru.pelraro.mailbox.content.MailItem;

/**
 * Compares mail items by what a list row shows, not only by identity: the items' own equals
 * matches on server id alone, so a changed flag or subject would otherwise be dropped as "same".
 */
public class MailItemDescriptor<T extends MailItem<?>> extends BaseFieldDescriptor<T> {

    @Override
    public int hashCode(T target) {
        if (target == null) {
            return 0;
        }
        return Objects.hash(target.hashCode(), target.isFlagged(), target.getFolderId(),
                target.getSubject(), target.getSnippet(), target.getSendDate(), target.hasAttach(),
                target.isReplied(), target.isForwarded());
    }

    @Override
    public boolean equals(T first, T second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return first.equals(second)
                && first.isFlagged() == second.isFlagged()
                && first.getFolderId() == second.getFolderId()
                && first.getSendDate() == second.getSendDate()
                && first.hasAttach() == second.hasAttach()
                && first.isReplied() == second.isReplied()
                && first.isForwarded() == second.isForwarded()
                && first.isNewsletter() == second.isNewsletter()
                && first.getPriority() == second.getPriority()
                && Objects.equals(first.getSubject(), second.getSubject())
                && Objects.equals(first.getSnippet(), second.getSnippet())
                && Objects.equals(first.getFrom(), second.getFrom())
                && Objects.equals(first.getTransactionCategory(), second.getTransactionCategory());
    }
}
