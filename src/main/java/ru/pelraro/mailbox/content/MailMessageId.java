package ru.pelraro.mailbox.content;

/**
 * Anything that names one message by its server id.
 */
public interface MailMessageId {
    String getMailMessageId();
}
