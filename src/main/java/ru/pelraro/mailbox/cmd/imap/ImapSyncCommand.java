package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Base of the commands that bring local changes of an IMAP mailbox to its server. They run on the
 * network executor, as the HTTP transport's change requests do (the sync that waits for them holds
 * the sync executor); a failure of the IMAP exchange becomes an ERROR status carrying the exception.
 */
public abstract class ImapSyncCommand<P> extends Command<P, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(ImapSyncCommand.class);

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public ImapSyncCommand(Context context, MailboxContext mailboxContext, P params) {
        super(params);
        mContext = context.getApplicationContext();
        mMailboxContext = mailboxContext;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * Sends the changes over IMAP; the status says how it went.
     */
    protected abstract CommandStatus<?> sync() throws MessagingException;

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        try {
            return sync();
        } catch (MessagingException e) {
            LOG.e("IMAP sync failed", e);
            return new CommandStatus.ERROR<>(e);
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }
}
