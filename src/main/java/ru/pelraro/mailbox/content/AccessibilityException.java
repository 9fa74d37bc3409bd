package ru.pelraro.mailbox.content;

/**
 * Thrown when an access check fails: the data asked for cannot be reached now.
 */
public class AccessibilityException extends Exception {

    private static final long serialVersionUID = -2967394570712934418L;

    public AccessibilityException() {
        super();
    }

    public AccessibilityException(String message) {
        super(message);
    }

    public AccessibilityException(Throwable cause) {
        super(cause);
    }

    public AccessibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
