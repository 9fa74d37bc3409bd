/*
 * Holds the mailbox context shared by command params and gives them value equality on it, which
 * subclasses extend with their own fields.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a command on one mailbox: its context (account, folder), or null for none.
 */
public class BaseParams {

    private final MailboxContext mMailboxContext;

    public BaseParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, not instanceof, so params of two command types never
        // compare equal even with the same context. Two null contexts are equal and hash to 0.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseParams that = (BaseParams) o;
        return mMailboxContext == null ? that.mMailboxContext == null : mMailboxContext.equals(that.mMailboxContext);
    }

    @Override
    public int hashCode() {
        return mMailboxContext == null ? 0 : mMailboxContext.hashCode();
    }
}
