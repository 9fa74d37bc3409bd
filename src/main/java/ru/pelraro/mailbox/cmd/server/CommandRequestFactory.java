package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;

/**
 * Command group bound to one mailbox. Every status a command ends with goes to the status
 * callback; the group result is the last status a command of one of the given classes (any
 * command when no class is given) ended with, NOT_EXECUTED while there is none. A NO_AUTH, BAD_SESSION, FOLDER_ACCESS_DENIED or
 * SWITCH_TO_IMAP status (or another auth failure) is kept as the authorization status; with doRefresh an auth failure drops
 * the commands still queued.
 */
public class CommandRequestFactory extends CommandGroup implements AuthorizationAwareCommand {

    protected final Context mContext;
    private final MailboxContext mMailboxContext;
    private final boolean mDoRefresh;
    private final Class<?>[] mCommandClasses;
    private volatile CommandStatus<?> mAuthorizationStatus;
    private StatusCallback mStatusCallback;

    public CommandRequestFactory(Context context, MailboxContext mailboxContext, Class<?>... commandClasses) {
        this(context, mailboxContext, true, commandClasses);
    }

    public CommandRequestFactory(Context context, MailboxContext mailboxContext, boolean doRefresh, Class<?>... commandClasses) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDoRefresh = doRefresh;
        mCommandClasses = commandClasses;
        setResult(new CommandStatus.NOT_EXECUTED<>());
    }

    /**
     * An empty group for the mailbox; the caller adds its commands, and any of them gives the result.
     */
    public static CommandRequestFactory createRequest(Context context, MailboxContext mailboxContext) {
        return new CommandRequestFactory(context, mailboxContext);
    }

    public static CommandRequestFactory createRequest(Context context, MailboxContext mailboxContext, Command<?, ?> command) {
        CommandRequestFactory request = new CommandRequestFactory(context, mailboxContext, command.getClass());
        request.addCommand(command);
        return request;
    }

    /**
     * Whether an auth failure drops the commands still queued; requests started for this group
     * take the same setting.
     */
    protected boolean notifyAuthFailure() {
        return mDoRefresh;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * The login of the account the requests run for.
     */
    public String getLogin() {
        return mMailboxContext.getProfile().getLogin();
    }

    /**
     * Makes the status of an executed command the status of the group.
     */
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        setResult(status);
    }

    /**
     * True when the group ended with an OK status.
     */
    public boolean statusOK() {
        return CommandStatusHelper.statusOK(getResult());
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        return mAuthorizationStatus;
    }

    /**
     * The callback told of every command status; by default it does nothing.
     */
    public StatusCallback getStatusCallback() {
        return new StatusCallback() {
            @Override
            public void onCommandStatus(CommandStatus<?> status, CommandRequestFactory requestFactory) {
            }
        };
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (isAccepted(command) && result instanceof CommandStatus) {
            setResult(result);
        }
        if (result instanceof CommandStatus) {
            CommandStatus<?> status = (CommandStatus<?>) result;
            if (isAuthorizationStatus(status)) {
                mAuthorizationStatus = status;
                if (mDoRefresh && (status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION)) {
                    removeAllCommands();
                }
            }
            if (mStatusCallback == null) {
                mStatusCallback = getStatusCallback();
            }
            mStatusCallback.onCommandStatus(status, this);
        }
        return result;
    }

    protected boolean isAccepted(Command<?, ?> command) {
        if (mCommandClasses == null || mCommandClasses.length == 0) {
            return true;
        }
        for (Class<?> clazz : mCommandClasses) {
            if (clazz.isInstance(command)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAuthorizationStatus(CommandStatus<?> status) {
        return status instanceof CommandStatus.NO_AUTH
                || status instanceof CommandStatus.BAD_SESSION
                || status instanceof CommandStatus.FOLDER_ACCESS_DENIED
                || status instanceof CommandStatus.AUTH_CANCELLED
                || status instanceof CommandStatus.ERROR_INVALID_LOGIN
                || status instanceof MailCommandStatus.SWITCH_TO_IMAP;
    }

    /**
     * Hears the status each command of the group ends with, on the group's thread.
     */
    public interface StatusCallback {
        void onCommandStatus(CommandStatus<?> status, CommandRequestFactory requestFactory);
    }
}
