package ru.pelraro.mailbox.content.pushfilters;

/**
 * The push filter of one item (e.g. a folder) of one account.
 */
public interface PushFilterItem extends PushFilter {

    String getAccount();

    Long getItemId();
}
