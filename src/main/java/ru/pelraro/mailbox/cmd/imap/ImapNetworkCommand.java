/*
 * Base for commands that read from the mailbox. onExecute gets the account's cached session from
 * ImapSessionCacheController, connecting when needed, passes it to the subclass's load and returns
 * its status. A MessagingException or IOException, from connecting or from loading, is logged and
 * returned as an ERROR status holding the exception; other exceptions are not caught. Commands run
 * on the single NETWORK executor.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;

import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Base of the commands that read from an IMAP mailbox over the account's cached session. They run
 * on the network executor; a failed IMAP exchange becomes an ERROR status carrying the exception.
 */
abstract class ImapNetworkCommand<P> extends Command<P, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(ImapNetworkCommand.class);

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    ImapNetworkCommand(Context context, MailboxContext mailboxContext, P params) {
        super(params);
        // The application context is kept so that a command outliving a screen does not hold that
        // screen's context.
        mContext = context.getApplicationContext();
        mMailboxContext = mailboxContext;
    }

    Context getContext() {
        return mContext;
    }

    MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * The profile login is also the key under which the session cache stores this account's
     * session.
     */
    String getLogin() {
        return mMailboxContext.getProfile().getLogin();
    }

    /**
     * Called with a connected session; throw rather than return an error so onExecute wraps the
     * failure uniformly.
     */
    abstract CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException;

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        try {
            return load(ImapSessionCacheController.from(mContext).getSession(mContext, mMailboxContext));
        } catch (MessagingException | IOException e) {
            LOG.e("IMAP load failed", e);
            return new CommandStatus.ERROR<>(e);
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }
}
