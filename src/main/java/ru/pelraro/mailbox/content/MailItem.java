package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import ru.pelraro.mailbox.cmd.MailCommandContract;

/**
 * Read-only view of one mail in a list, combining column, serialization, command, list-item and
 * message-id contracts with getters for raw and parsed addresses, dates, read and reply flags,
 * folder, priority and transaction category.
 */
public interface MailItem<ID extends Comparable<ID>> extends BaseColumns, Serializable, MailCommandContract, MailListItem<ID>,
        MailMessageId {
    String getSubject();
    String getTo();
    String getFrom();
    ParsedAddress getParsedTo();
    ParsedAddress getParsedFrom();
    Date getDate();
    boolean hasAttach();
    String getSnippet();
    boolean isReplied();
    boolean isForwarded();
    long getFolderId();
    long getSendDate();
    MailPriority getPriority();
    MailItemTransactionCategory getTransactionCategory();
    boolean isNewsletter();
    boolean isUnread();
}
