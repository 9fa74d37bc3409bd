package ru.pelraro.mailbox.content.update;

/**
 * A transfer step failed; names the entity class whose rows could not be copied.
 */
public class TransferException extends Exception {

    private static final long serialVersionUID = 4460716386930386361L;

    private final Class<?> mClassFailed;

    public TransferException(Class<?> classFailed, Throwable cause) {
        super("Transfer of " + classFailed.getName() + " failed", cause);
        mClassFailed = classFailed;
    }

    public Class<?> getClassFailed() {
        return mClassFailed;
    }
}
