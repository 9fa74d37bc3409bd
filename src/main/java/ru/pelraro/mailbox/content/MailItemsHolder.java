/*
 * Pairs a list of mail items with an optional MetaThreadsPosition so both travel as one value, and
 * equality and hashing cover both parts.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Objects;

public class MailItemsHolder<T extends MailItem<?>> {

    private final List<T> mMailItems;
    /**
     * Null when the holder is built through the one-argument constructor.
     */
    @Nullable
    private final MetaThreadsPosition mMetaThreadsPosition;

    public MailItemsHolder(List<T> mailItems) {
        this(mailItems, null);
    }

    public MailItemsHolder(List<T> mailItems, @Nullable MetaThreadsPosition metaThreadsPosition) {
        mMailItems = mailItems;
        mMetaThreadsPosition = metaThreadsPosition;
    }

    public List<T> getItems() {
        return mMailItems;
    }

    @Nullable
    public MetaThreadsPosition getMetaThreadsPosition() {
        return mMetaThreadsPosition;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain holder.
     * The lists are compared with their own equals, which for List means the same elements in the
     * same order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailItemsHolder<?> mailItemsHolder = (MailItemsHolder<?>) o;
        return Objects.equals(mMailItems, mailItemsHolder.mMailItems) &&
                Objects.equals(mMetaThreadsPosition, mailItemsHolder.mMetaThreadsPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMailItems, mMetaThreadsPosition);
    }

}
