/*
 * Position info that carries a group id and orders by group before id, which keeps the items of a
 * group together. Group id 0 sorts before every other group, and other groups sort from larger id
 * to smaller. Items in the same group, or compared with a plain position info, fall back to id
 * order.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

public class GroupedPositionInfo<T extends Comparable<T>> extends AdapterPositionInfo<T>{
    private final Long mGroupId;

    public GroupedPositionInfo(int relativePosition, int adapterIndex, T id, Long groupId) {
        super(relativePosition, adapterIndex, id);
        mGroupId = groupId;
    }

    @Override
    public int compareTo(@NonNull AdapterPositionInfo<T> rhs) {
        return compareById(rhs);
    }

    @Override
    public int compareById(@NonNull AdapterPositionInfo<T> rhs){
        if (rhs instanceof GroupedPositionInfo) {
            long groupThread = mGroupId;
            long groupDate = ((GroupedPositionInfo<?>) rhs).mGroupId;
            if (groupThread == groupDate){
                return super.compareById(rhs);
            } else {
                /**
                 * Some groups have 0 attribute and should be at top
                 */
                if (groupThread == 0L) {
                    return -1;
                } else if (groupDate == 0L) {
                    return 1;
                } else {
                    // Example: comparing group 5 with group 3 returns -1, so group 5 comes before
                    // group 3.
                    return groupThread < groupDate ? 1 : -1;
                }
            }
        }
        return super.compareById(rhs);
    }
}
