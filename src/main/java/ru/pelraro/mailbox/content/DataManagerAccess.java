package ru.pelraro.mailbox.content;

/**
 * Access to the data manager from access events.
 */
public interface DataManagerAccess {

    /**
     * The data manager is not initialized yet; the event has to wait instead of failing its check.
     */
    class DataManagerNotReadyException extends AccessibilityException {

        private static final long serialVersionUID = 4112806581307453902L;

        public DataManagerNotReadyException(String message) {
            super(message);
        }
    }
}
