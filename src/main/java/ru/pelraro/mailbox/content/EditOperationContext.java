package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * What an edit works on besides the item ids: the source folders, whether newsletters are among
 * the items and whether the edit comes from search results.
 */
public interface EditOperationContext extends Serializable {

    long[] getFolders();

    boolean hasNewsletters();

    boolean isSearchContext();
}
