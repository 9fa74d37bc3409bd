/*
 * Derives analytics values from the MailboxSearch that a subclass supplies through
 * getMailboxSearch, reducing its fields to short strings and booleans. The @Keep annotations keep
 * these methods from being removed when the code is shrunk.
 */
package ru.pelraro.mailbox.content.impl;

import android.support.annotation.Keep;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

public abstract class SearchAnalyticBase {


    abstract protected MailboxSearch getMailboxSearch();

    @Keep
    protected boolean hasResult() {
        return getMailboxSearch().getServerItemsCount() > 0;
    }

    @Keep
    protected String getTab() {
        // The first non-null field wins in the order from, to, subject, so a search with both a
        // sender and a subject reports "from".
        if (getMailboxSearch().getFrom() != null) {
            return "from";
        }

        if (getMailboxSearch().getTo() != null) {
            return "to";
        }

        if (getMailboxSearch().getSubject() != null) {
            return "subject";
        }

        return "everywhere";
    }

    private boolean getParamOrFalse(Boolean value) {
        // A missing flag counts as false.
        return value == null ? false : value.booleanValue();
    }

    @Keep
    protected boolean getUnread() {
        return getParamOrFalse(getMailboxSearch().getUnread());
    }

    @Keep
    protected boolean getAttach() {
        return getParamOrFalse(getMailboxSearch().getWithAttachments());
    }

    @Keep
    protected String getDate() {
        boolean hasBeginDate = getMailboxSearch().getBeginDate() != null;
        boolean hasEndDate = getMailboxSearch().getEndDate() != null;
        // For example, a search with only a begin date reports "start", and a search with neither
        // date reports "none".
        if (hasBeginDate && hasEndDate) {
            return "both";
        }
        if (hasBeginDate) {
            return "start";
        }
        if (hasEndDate) {
            return "end";
        }
        return "none";
    }

    @Keep
    protected Boolean getFolder() {
        // Returns a boxed Boolean that is never null.
        return getMailboxSearch().getMailBoxFolder() != null;
    }

    @Keep
    protected String getCategory() {
        MailItemTransactionCategory category = getMailboxSearch().getTransactionCategory();
        // The category's enum name is lower-cased; a search without a category reports "without".
        return category != null ? category.name().toLowerCase() : "without";
    }

}
