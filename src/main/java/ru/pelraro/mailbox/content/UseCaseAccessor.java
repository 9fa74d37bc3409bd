package ru.pelraro.mailbox.content;

/**
 * Runs an action of a use case with the access holder of the event that made it.
 */
public interface UseCaseAccessor {

    void access(AccessibilityAction action);
}
