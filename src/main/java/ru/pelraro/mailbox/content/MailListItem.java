package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * An item of a mail list: a message, a thread, a thread representation or a meta thread. The
 * list id comes from Identifier, the database row key from RawId.
 */
public interface MailListItem<ID> extends Identifier<ID>, RawId<Integer>, Serializable {
    <T> T acceptVisitor(MailListItemVisitor<T> visitor);
}
