/*
 * Defers each put, update and remove as a queued operation instead of changing the cache at once.
 * The buffer later hands a queued batch to `commitOperations`, which replays it through the
 * protected Internal methods and then calls `notifyChanged`. Subclasses override those Internal
 * methods to keep their own structures in step, since the Internal methods are what run when
 * changes are applied.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public abstract class BufferedCacheImpl<T extends Comparable<T>, ID> extends SimpleCacheImpl<T, ID> {

    private final CacheOperationsBuffer mOperationsBuffer = new CacheOperationsBuffer();


    public BufferedCacheImpl(MailboxContext context, ResourceObservable factory) {
        super(context, factory);
    }

    /**
     * Delegates to the operations buffer; the cache itself keeps no lock state.
     */
    @Override
    public void lockNotification() {

        mOperationsBuffer.lockNotification();
    }

    @Override
    public void unLockNotification() {
        mOperationsBuffer.unLockNotification();
    }

    @Override
    public void put(final ID id, final T t) {
        // Captures the id and value in the operation, so the item is not stored through the base
        // put until the batch is committed.
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> list) {
                list.putInternal(id, t);
            }
        });
    }

    /**
     * Runs inside `commitOperations` while the cache lock is held.
     */
    protected void putInternal(ID id, T t) {
        super.put(id, t);
    }

    @Override
    public void update(final T newValue) {
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> list) {
                list.updateInternal(newValue);
            }
        });
    }

    protected void updateInternal(T newValue) {
        super.update(newValue);
    }

    @Override
    public void remove(final ID id) {
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> list) {
                list.removeInternal(id);
            }
        });
    }

    protected void removeInternal(ID id) {
        super.remove(id);
    }

    private class CacheOperationsBuffer extends OperationsBuffer<BufferedCacheImpl<T, ID>> {

        /**
         * Applies operations in queue order under the cache's lock, which its readers hold, so a
         * read sees a batch whole or not at all; then notifies once; an empty batch sends no
         * notification.
         */
        @Override
        protected void commitOperations(List<Operation<BufferedCacheImpl<T, ID>>> operations) {
            boolean commit = false;
            if (!operations.isEmpty()) {
                synchronized (BufferedCacheImpl.this) {
                    for (Operation<BufferedCacheImpl<T,ID>> operation : operations) {
                        operation.handle(BufferedCacheImpl.this);
                    }
                }
                commit = true;
            }

            if (commit) {
                // Notifies outside the synchronized block, after the whole batch has been applied.
                BufferedCacheImpl.this.notifyChanged();
            }
        }
    }

    /**
     * Subclasses send their change notification here, once per non-empty batch.
     */
    protected abstract void notifyChanged();
}
