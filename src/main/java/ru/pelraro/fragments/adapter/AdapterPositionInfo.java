/*
 * Ties an item id to its position within one of several sub-adapters, identified by an integer
 * type. toString names types 0, 1 and 2 as message, banner and meta thread. Equality and hashing
 * use the type, relative position and id together, while ordering uses only the id, so two unequal
 * instances can compare as 0. Relative position can be changed from within the package, and doing
 * so changes equality and the hash code.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.Identifier;

public class AdapterPositionInfo<T extends Comparable<T>> implements Comparable<AdapterPositionInfo<T>>, Identifier<T> {
    private T mItemId;
    private int mRelativePosition;
    private final int mAdapterType;

    public AdapterPositionInfo(int relativePosition, int adapterIndex, T itemId){
        mRelativePosition = relativePosition;
        mAdapterType = adapterIndex;
        mItemId = itemId;
    }

    public int getAdapterType() {
        return mAdapterType;
    }

    public int getRelativePosition() {
        return mRelativePosition;
    }

    /**
     * Because the hash includes this position, changing it while the instance is a key in a hashed
     * collection stops lookups from finding it.
     */
    void setRelativePosition(int relativePosition) {
        mRelativePosition = relativePosition;
    }

    @Override
    public String toString() {
        String name;
        switch (mAdapterType) {
            case 0:
                name = "MSG";
                break;
            case 1:
                name = "BANNER";
                break;
            case 2:
                name = "META_THREAD";
                break;
            default:
                name = "UNKNOWN";
        }
        return "AdapterConvertPositionInfo{" +
                " mItemId=" + mItemId +
                ", mRelativePosition=" + mRelativePosition +
                ", mAdapterIndex=" + name +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdapterPositionInfo)) return false;

        AdapterPositionInfo that = (AdapterPositionInfo) o;

        if (mAdapterType != that.mAdapterType) return false;
        if (mRelativePosition != that.mRelativePosition) return false;
        // mItemId is dereferenced here and in hashCode, so it must be non-null for both.
        if (!mItemId.equals(that.mItemId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mRelativePosition;
        result = 31 * result + mAdapterType;
        result = 31 * result + mItemId.hashCode();
        return result;
    }

    @Override
    public T getId() {
        return mItemId;
    }

    @Override
    public void setId(T id) {
        mItemId = id;
    }

    @Override
    public int compareTo(@NonNull AdapterPositionInfo<T> rhs) {
        return compareById(rhs);
    }

    /**
     * Delegates to the id's natural order; GroupedPositionInfo overrides this to order by group
     * first.
     */
    public int compareById(@NonNull AdapterPositionInfo<T> rhs) {
        return getId().compareTo(rhs.getId());
    }

}
