package ru.pelraro.ui;

/**
 * Screen that holds the message read fragment: tells it how far to push its header down and which
 * message is on screen.
 */
public interface MailViewHost {

    int getHeaderTopPadding(boolean animate);

    boolean isMessageVisible(String mailMessageId);
}
