package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues operations on a target T. Unlocked, each added operation is committed at once; while
 * locked, operations wait and are committed together when the last lock is released. Locks nest.
 */
public abstract class OperationsBuffer<T> implements NotificationLockable {

    /**
     * A deferred change applied to the target on commit.
     */
    public interface Operation<T> {
        void handle(T target);
    }

    private final List<Operation<T>> mOperations = new ArrayList<>();
    private int mLockCount;

    public synchronized void add(Operation<T> operation) {
        mOperations.add(operation);
        if (mLockCount == 0) {
            commit();
        }
    }

    @Override
    public synchronized void lockNotification() {
        mLockCount++;
    }

    @Override
    public synchronized void unLockNotification() {
        // an unlock without a matching lock is ignored
        if (mLockCount > 0) {
            mLockCount--;
            if (mLockCount == 0) {
                commit();
            }
        }
    }

    private void commit() {
        List<Operation<T>> operations = new ArrayList<>(mOperations);
        mOperations.clear();
        commitOperations(operations);
    }

    /**
     * Applies the operations in the order they were added; the list may be empty.
     */
    protected abstract void commitOperations(List<Operation<T>> operations);
}
