package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Takes messages out of spam: the server moves them back to the inbox. The request and its answer
 * are those of SpamAbuse, on another path.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "nospam"})
@LogConfig(logLevel = Level.D, logTag = "NoSpam")
public class NoSpam extends SpamAbuse {

    public NoSpam(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends SpamAbuse.Params {

        public Params(MailboxContext mailboxContext, String[] messageIds) {
            super(mailboxContext, messageIds);
        }
    }
}
