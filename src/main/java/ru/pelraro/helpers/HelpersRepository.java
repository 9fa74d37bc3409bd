package ru.pelraro.helpers;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The per-account helpers store.
 */
public interface HelpersRepository {

    /**
     * Writes the account's helpers out.
     */
    void sync(MailboxContext mailboxContext);

    /**
     * Where a threads setting change comes from; the callers so far give none (null).
     */
    enum ThreadsOption {
    }
}
