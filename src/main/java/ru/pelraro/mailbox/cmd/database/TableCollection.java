/*
 * Contract for registering table descriptions, walking them through a closeable iterator that may
 * run in parallel, and releasing them.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.Iterator;

public interface TableCollection {

    void release();

    void register(EntityTableInfo<?> tableInfo);

    CloseableIterator<EntityTableInfo<?>> openIterator(boolean runInParallel);

    interface CloseableIterator<T> extends Iterator<T> {
        void close();
    }

}
