/*
 * Binds the thread spam endpoint to BaseThreadCommand, which does the sending and result handling.
 * Params only forward the mailbox context and the thread representations to ThreadPostBaseParams.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Reports threads as spam: the server moves them to the spam folder.
 */
@ApiPath(value = {"api", "v1", "m", "threads", "spam"})
@LogConfig(logLevel = Level.D, logTag = "SpamThread")
public class SpamThreadCommand extends BaseThreadCommand<SpamThreadCommand.Params> {

    public SpamThreadCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends ThreadPostBaseParams {

        public Params(MailboxContext mailboxContext, Collection<MailThreadRepresentation> representations) {
            super(mailboxContext, representations);
        }
    }
}
