package ru.pelraro.ui;

/**
 * What a mail view tells the activity that shows it.
 */
public interface MailViewActionsListener {

    void onMessageShown(String mailMessageId);

    /**
     * The mail lies in a password protected folder that is not open.
     */
    void onMessageProtected(String mailMessageId);

    void onPrepareMenu();
}
