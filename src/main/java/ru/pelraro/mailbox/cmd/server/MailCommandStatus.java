/*
 * Holds the mail-specific error statuses, each a subclass of CommandStatus.ERROR. Most are generic
 * and can be built with or without data. ERROR_FOLDER_NOT_EXIST and NO_MSG fix their data type and
 * must be given it. LoadMessageContentRequest turns MESSAGE_NOT_EXIST into NO_MSG and returns
 * NO_BODY for a message with no body.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Mail-specific errors. Every nested status is public, since the error mapping collects them
 * with getClasses().
 */
public final class MailCommandStatus {

    /**
     * Only a holder of nested classes; it is never instantiated.
     */
    private MailCommandStatus() {
    }

    /**
     * As with the other generic statuses, the no-argument constructor leaves the data to the ERROR
     * default and the other stores the given data.
     */
    public static class ADS_POST_EXECUTE_ERROR<T> extends CommandStatus.ERROR<T> {
        public ADS_POST_EXECUTE_ERROR() {
        }

        public ADS_POST_EXECUTE_ERROR(T data) {
            super(data);
        }
    }

    public static class ATTEMPTS_EXCEEDED<T> extends CommandStatus.ERROR<T> {
        public ATTEMPTS_EXCEEDED() {
        }

        public ATTEMPTS_EXCEEDED(T data) {
            super(data);
        }
    }

    public static class BANNERS_NOT_FOUND<T> extends CommandStatus.ERROR<T> {
        public BANNERS_NOT_FOUND() {
        }

        public BANNERS_NOT_FOUND(T data) {
            super(data);
        }
    }

    public static class EMPTY_RESULT_ERROR<T> extends CommandStatus.ERROR<T> {
        public EMPTY_RESULT_ERROR() {
        }

        public EMPTY_RESULT_ERROR(T data) {
            super(data);
        }
    }

    public static class ERROR_ATTACH_NOT_FOUND<T> extends CommandStatus.ERROR<T> {
        public ERROR_ATTACH_NOT_FOUND() {
        }

        public ERROR_ATTACH_NOT_FOUND(T data) {
            super(data);
        }
    }

    public static class ERROR_CLOUD_IS_FULL<T> extends CommandStatus.ERROR<T> {
        public ERROR_CLOUD_IS_FULL() {
        }

        public ERROR_CLOUD_IS_FULL(T data) {
            super(data);
        }
    }

    public static class IMAP_ACTIVATION_NOT_READY<T> extends CommandStatus.ERROR<T> {
        public IMAP_ACTIVATION_NOT_READY() {
        }

        public IMAP_ACTIVATION_NOT_READY(T data) {
            super(data);
        }
    }

    /**
     * LoadMessageContentRequest replaces this status with NO_MSG naming the requested message.
     */
    public static class MESSAGE_NOT_EXIST<T> extends CommandStatus.ERROR<T> {
        public MESSAGE_NOT_EXIST() {
        }

        public MESSAGE_NOT_EXIST(T data) {
            super(data);
        }
    }

    /**
     * LoadMessageContentRequest returns this status holding the parsed content whose HTML and
     * plain bodies are both empty.
     */
    public static class NO_BODY<T> extends CommandStatus.ERROR<T> {
        public NO_BODY() {
        }

        public NO_BODY(T data) {
            super(data);
        }
    }

    public static class NO_HEADER<T> extends CommandStatus.ERROR<T> {
        public NO_HEADER() {
        }

        public NO_HEADER(T data) {
            super(data);
        }
    }

    public static class SWITCH_TO_IMAP<T> extends CommandStatus.ERROR<T> {
        public SWITCH_TO_IMAP() {
        }

        public SWITCH_TO_IMAP(T data) {
            super(data);
        }
    }

    /**
     * The folder id the server no longer knows.
     */
    public static class ERROR_FOLDER_NOT_EXIST extends CommandStatus.ERROR<Long> {
        /**
         * The only constructor requires the id, so this status always names a folder.
         */
        public ERROR_FOLDER_NOT_EXIST(Long folderId) {
            super(folderId);
        }
    }

    /**
     * The message ids (with their account) the server has no message for.
     */
    public static class NO_MSG extends CommandStatus.ERROR<CommandParams<String>> {
        /**
         * Built by LoadMessageContentRequest from the requested message id and the command's
         * login.
         */
        public NO_MSG(CommandParams<String> params) {
            super(params);
        }
    }
}
