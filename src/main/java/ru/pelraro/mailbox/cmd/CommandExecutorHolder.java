/*
 * Keeps one process-wide CommandExecutors and creates a DefaultCommandExecutor the first time one
 * is requested. Reading and replacing use the same lock, so lazy creation and a concurrent
 * replacement cannot interleave.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandExecutorHolder {
    private static CommandExecutors instance;
    private static final Lock lock = new ReentrantLock();

    public static CommandExecutors getInstance() {
        lock.lock();
        try {
            if(instance == null) {
                instance = new DefaultCommandExecutor();
            }
            return instance;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param executors can be null to reset current executors
     */
    public static void setInstance(CommandExecutors executors) {
        lock.lock();
        // After a null is stored, the next getInstance call builds a fresh default.
        instance = executors;
        lock.unlock();
    }
}
