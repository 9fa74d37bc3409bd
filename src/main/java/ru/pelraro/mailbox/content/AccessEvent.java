package ru.pelraro.mailbox.content;

/**
 * A piece of work that needs access (account, folder, PIN, permissions). access runs it; the
 * delegate methods report why it could not; onAccessed and onCancelled tell how a denial ended.
 */
public interface AccessEvent<T> extends Detachable<T>, AccessibilityAction, AccessCallBack, AccessibilityErrorDelegate {
}
