package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Conditions shared by the thread merge and its cleanup.
 */
public final class MergeThreadsDelegate {

    /**
     * A thread is obsolete once no folder shows it any more, i.e. no representation points at it.
     */
    public static final String OBSOLETE_THREADS_CONDITION = "`" + MailThread.COL_NAME_GENERATED_ID + "` NOT IN (SELECT `"
            + MailThreadRepresentation.COL_NAME_MAIL_THREAD + "` FROM `" + MailThreadRepresentation.TABLE_NAME + "`)";

    private MergeThreadsDelegate() {
    }
}
