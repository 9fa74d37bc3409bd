package ru.pelraro.fragments.mailbox;

/**
 * A message screen that takes commands from the script bridges of its web view.
 */
public interface CommandWithDelegate {

    /**
     * A form in the message body was sent.
     */
    void onSubmitClick();
}
