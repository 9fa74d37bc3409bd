package ru.pelraro.mailapp.service.sendmessage;

/**
 * The state of a queued message as the sending side reports it to the notification and snackbar.
 */
public enum NotificationType {
    SENDING,
    /**
     * No network: the message waits in the queue for a retry.
     */
    WAITING,
    SENT,
    ERROR,
    /**
     * An error after which the queue goes on with the next message.
     */
    SKIPPABLE_ERROR,
    /**
     * The message stayed in the queue too long and waits for the user's decision.
     */
    OUTDATED,
    /**
     * The message's account logged out; its queue is dropped.
     */
    LOGOUT
}
