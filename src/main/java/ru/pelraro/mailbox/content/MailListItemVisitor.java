package ru.pelraro.mailbox.content;

/**
 * One callback per kind of list item.
 */
public interface MailListItemVisitor<T> {
    T visitMessage(MailMessage mailMessage);

    T visitRepresentation(MailThreadRepresentation mailThreadRepresentation);

    T visitThread(MailThread mailThread);

    T visitMetaThread(MetaThread mailThread);
}
