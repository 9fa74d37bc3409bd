/*
 * Compares, hashes, prints and copies mail item holders for the event cache. Item-level work is
 * delegated to a ListFieldDescriptor built around the item descriptor passed in, and equals and
 * hashCode both add the holder's meta thread position on top of the item list, so two holders with
 * equal items but different positions count as different.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.Objects;

import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemsHolder;

/**
 * Compares holders item by item with the given item descriptor, plus their meta thread positions.
 */
public class MailItemsHolderDescriptor<T extends MailItem<?>> extends BaseFieldDescriptor<MailItemsHolder<T>> {

    private final ListFieldDescriptor<T> mListDescriptor;

    public MailItemsHolderDescriptor(FieldDescriptor<T> itemDescriptor) {
        // Only the wrapping list descriptor is kept; every per-item comparison, hash, string and
        // copy goes through it.
        mListDescriptor = new ListFieldDescriptor<>(itemDescriptor);
    }

    @Override
    public int hashCode(MailItemsHolder<T> target) {
        if (target == null) {
            return 0;
        }
        // Example: a list hash of 5 and a position whose hashCode is 2 give 31 * 5 + 2 = 157; a
        // null position adds 0, as Objects.hashCode does for null.
        return 31 * mListDescriptor.hashCode(target.getItems()) + Objects.hashCode(target.getMetaThreadsPosition());
    }

    @Override
    public boolean equals(MailItemsHolder<T> first, MailItemsHolder<T> second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return mListDescriptor.equals(first.getItems(), second.getItems())
                && Objects.equals(first.getMetaThreadsPosition(), second.getMetaThreadsPosition());
    }

    @Override
    public String string(MailItemsHolder<T> target) {
        return "MailItemsHolder{items=" + mListDescriptor.string(target.getItems())
                + ", metaThreadsPosition=" + target.getMetaThreadsPosition() + "}";
    }

    @Override
    public MailItemsHolder<T> copy(MailItemsHolder<T> source) {
        return new MailItemsHolder<T>(mListDescriptor.copy(source.getItems()), source.getMetaThreadsPosition());
    }
}
