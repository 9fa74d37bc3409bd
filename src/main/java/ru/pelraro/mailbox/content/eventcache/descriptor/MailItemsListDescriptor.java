/*
 * Compares and hashes the mixed item list of the common mail view, where messages, thread
 * representations, threads and meta threads sit side by side. The list logic comes from
 * ListFieldDescriptor, which is given the private ItemDescriptor. That descriptor sends each item
 * through acceptVisitor, so messages and representations are judged by their own descriptors,
 * which also weigh read state, counters and pending local changes. Threads and meta threads fall
 * back to their own equals and hashCode.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.List;

import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailListItemVisitor;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Mixed list of messages, threads and meta threads; each item is compared with the descriptor of
 * its own kind.
 */
public class MailItemsListDescriptor extends ListFieldDescriptor<MailListItem<?>> {

    public MailItemsListDescriptor() {
        super(new ItemDescriptor());
    }

    private static class ItemDescriptor extends BaseFieldDescriptor<MailListItem<?>> {

        /**
         * One descriptor of each kind per ItemDescriptor, reused for every item rather than
         * created on each call.
         */
        private final MessageDescriptor mMessageDescriptor = new MessageDescriptor();
        private final RepresentationDescriptor mRepresentationDescriptor = new RepresentationDescriptor();

        @Override
        public int hashCode(final MailListItem<?> target) {
            if (target == null) {
                return 0;
            }
            // The visitor branch is chosen by the item's own kind, so each kind is hashed by the
            // same rule its equality uses below; a null item has already returned 0.
            return target.acceptVisitor(new MailListItemVisitor<Integer>() {
                @Override
                public Integer visitMessage(MailMessage mailMessage) {
                    return mMessageDescriptor.hashCode(mailMessage);
                }

                @Override
                public Integer visitRepresentation(MailThreadRepresentation representation) {
                    return mRepresentationDescriptor.hashCode(representation);
                }

                @Override
                public Integer visitThread(MailThread mailThread) {
                    return mailThread.hashCode();
                }

                @Override
                public Integer visitMetaThread(MetaThread metaThread) {
                    return metaThread.hashCode();
                }
            });
        }

        @Override
        public boolean equals(final MailListItem<?> first, final MailListItem<?> second) {
            if (first == second) return true;
            // Items of different classes never compare equal, and this check is what lets the
            // visitor cast second: by then it has exactly first's class, so the MailMessage and
            // MailThreadRepresentation casts below cannot fail.
            if (first == null || second == null || first.getClass() != second.getClass()) return false;
            return first.acceptVisitor(new MailListItemVisitor<Boolean>() {
                @Override
                public Boolean visitMessage(MailMessage mailMessage) {
                    return mMessageDescriptor.equals(mailMessage, (MailMessage) second);
                }

                @Override
                public Boolean visitRepresentation(MailThreadRepresentation representation) {
                    return mRepresentationDescriptor.equals(representation, (MailThreadRepresentation) second);
                }

                @Override
                public Boolean visitThread(MailThread mailThread) {
                    // Threads and meta threads are compared with their own equals, so any field
                    // those methods leave out is not seen as a change by this descriptor.
                    return mailThread.equals(second);
                }

                @Override
                public Boolean visitMetaThread(MetaThread metaThread) {
                    return metaThread.equals(second);
                }
            });
        }
    }
}
