/*
 * Extends the common mail item comparison so that a message also counts as changed when its unread
 * flag or its bitmask of local pending changes differs; hashCode mixes in the same two fields, so
 * equal messages hash alike.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Messages also differ by read state and local pending changes.
 */
public class MessageDescriptor extends MailItemDescriptor<MailMessage> {

    @Override
    public int hashCode(MailMessage target) {
        // Example: a base hash of 2, an unread message and a bitmask of 4 give 31 * (31 * 2 + 1) +
        // 4 = 31 * 63 + 4 = 1957.
        return target == null ? 0 : 31 * (31 * super.hashCode(target) + (target.isUnread() ? 1 : 0))
                + target.getLocalChangesBitmask();
    }

    @Override
    public boolean equals(MailMessage first, MailMessage second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return super.equals(first, second)
                && first.isUnread() == second.isUnread()
                && first.getLocalChangesBitmask() == second.getLocalChangesBitmask();
    }
}
