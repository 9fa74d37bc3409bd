package ru.pelraro.fragments.mailbox.newmail;

/**
 * The parts of a mail that a reply, a forward or the mail view read: its id, addresses, date,
 * subject and body.
 */
public interface MailContentSource {

    String getId();

    String getFrom();

    String getFromFull();

    String getTo();

    String getCC();

    String getBcc();

    long getFullDate();

    String getSubject();

    String getBodyHTML();

    String getBodyPlain();
}
