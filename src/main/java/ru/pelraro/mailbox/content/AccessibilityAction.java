package ru.pelraro.mailbox.content;

/**
 * Work run through an accessor; it throws when an access check fails, and reports request
 * failures through the holder.
 */
public interface AccessibilityAction {

    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
