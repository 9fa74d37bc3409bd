/*
 * Lifts an element descriptor to whole lists: hashing, equality, printing and copying walk the
 * list in order and delegate each element to the wrapped descriptor.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListFieldDescriptor<T> extends BaseFieldDescriptor<List<T>> {
    private final FieldDescriptor<T> mDescriptor;

    public ListFieldDescriptor(FieldDescriptor<T> descriptor) {
        mDescriptor = descriptor;
    }

    @Override
    public int hashCode(List<T> target) {
        // Same shape as List.hashCode: start at 1 and fold each element in as result*31 + hash, so
        // element hashes 2 and 3 give (1*31+2)*31+3 = 1026.
        int result = 1;
        for (T item : target) {
            result = result * 31 + mDescriptor.hashCode(item);
        }
        return result;
    }

    @Override
    public boolean equals(List<T> first, List<T> second) {
        if (first == second) return true;
        // Identical references, both null included, already returned true; differing sizes return
        // false before any element is compared.
        if (first == null || first.size() != second.size()) return false;
        Iterator<T> firstIt = first.iterator();
        Iterator<T> secondIt = second.iterator();
        while (firstIt.hasNext() && secondIt.hasNext()) {
            T e1 = firstIt.next();
            T e2 = secondIt.next();
            if (!mDescriptor.equals(e1, e2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<T> copy(List<T> source) {
        // Builds a new ArrayList sized to the source, with each element run through the element
        // descriptor's copy.
        ArrayList<T> result = new ArrayList<>(source.size());
        for (T item : source) {
            result.add(mDescriptor.copy(item));
        }
        return result;
    }

    @Override
    public String string(List<T> target) {
        Iterator<T> it = target.iterator();
        if (!it.hasNext())
            return "[]";
        // The empty list already returned "[]", so the loop body runs at least once; ", " goes
        // between elements, giving for example [a, b].
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (; ; ) {
            T e = it.next();
            sb.append(e == this ? "(this Collection)" : mDescriptor.string(e));
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }
}
