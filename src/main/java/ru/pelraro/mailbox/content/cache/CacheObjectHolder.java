package ru.pelraro.mailbox.content.cache;

/**
 * A cached entity together with its cache id.
 */
public class CacheObjectHolder<ID, T> {

    private final ID mId;
    private final T mItem;

    public CacheObjectHolder(ID id, T item) {
        mId = id;
        mItem = item;
    }

    public ID getId() {
        return mId;
    }

    public T getItem() {
        return mItem;
    }
}
