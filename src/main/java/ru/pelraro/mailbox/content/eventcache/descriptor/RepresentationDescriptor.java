/*
 * Extends the common mail item comparison for thread rows: two representations are equal only when
 * the base fields, message count, unread count, local changes bitmask, last message id and local
 * changes payload all match. The hash covers each of these except the payload, so equal rows still
 * hash alike and rows differing only by payload merely share a hash.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.Objects;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Thread rows also differ by their counters, last message and local pending changes.
 */
public class RepresentationDescriptor extends MailItemDescriptor<MailThreadRepresentation> {

    @Override
    public int hashCode(MailThreadRepresentation target) {
        if (target == null) {
            return 0;
        }
        return Objects.hash(super.hashCode(target), target.getMessagesCount(), target.getUnreadCount(),
                target.getLastMessageId(), target.getLocalChangesBitmask());
    }

    @Override
    public boolean equals(MailThreadRepresentation first, MailThreadRepresentation second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        // The int comparisons run before the Objects.equals calls, which also accept null ids and
        // payloads, two nulls counting as equal.
        return super.equals(first, second)
                && first.getMessagesCount() == second.getMessagesCount()
                && first.getUnreadCount() == second.getUnreadCount()
                && first.getLocalChangesBitmask() == second.getLocalChangesBitmask()
                && Objects.equals(first.getLastMessageId(), second.getLastMessageId())
                && Objects.equals(first.getLocalChangesPayload(), second.getLocalChangesPayload());
    }
}
