package ru.pelraro.mailbox.content;

/**
 * Owner of access events that supplies the delegate resolving their denied accesses.
 */
public interface AccessibilityErrorDelegateFactory {

    AccessibilityErrorDelegate createDelegate();
}
