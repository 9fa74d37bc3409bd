package ru.pelraro.mailbox.content;

/**
 * Adds an entry only when no equal entry is already held; for a duplicate, addOrThrow returns the
 * detachable that was stored earlier and discards the new wrapper.
 */
public class QuasiHashSetDetachableWatcher<T> extends DetachableWatcher<T> {

    @Override
    public Detachable<T> addOrThrow(Detachable<T> wrapper, SingleDetach newDetach, Recoverable recoverable) {
        return putIfAbsent(wrapper, newDetach, recoverable);
    }

    private Detachable<T> putIfAbsent(Detachable<T> wrapper, SingleDetach newDetach, Recoverable recoverable) {
        final DetachableEntry<T> detachableEntry = new DetachableEntry<>(wrapper, newDetach, recoverable);
        // Duplicates are found through DetachableEntry equality, using the inherited contains,
        // indexOf and get.
        if (contains(detachableEntry)) {
            final DetachableEntry<T> oldDetachableEntry = get(indexOf(detachableEntry));
            return oldDetachableEntry.getDetachable();
        } else {
            return super.addOrThrow(wrapper, newDetach, recoverable);
        }
    }
}
