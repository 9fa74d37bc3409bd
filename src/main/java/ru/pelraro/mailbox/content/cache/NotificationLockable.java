package ru.pelraro.mailbox.content.cache;

/**
 * A cache whose change notifications can be held back during a batch of updates and sent once
 * when the batch ends. Locks nest.
 */
public interface NotificationLockable {

    void lockNotification();

    void unLockNotification();
}
