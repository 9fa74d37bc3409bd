package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;

/**
 * A request to the legacy (cgi-bin) mail API with the account's session; the answer is
 * [status, email, body].
 */
@Authorization(name = MailAuthorization.LEGACY_MPOP, type = MailAuthorization.MailAuthorizationType.class)
public abstract class LegacyServerCommand<P, T> extends CommandStatusHelper<P, T> {

    private final CommandCallback mCallback;

    public LegacyServerCommand(Context context, P params) {
        this(context, params, null);
    }

    public LegacyServerCommand(Context context, P params, CommandCallback callback) {
        super(context, params);
        mCallback = callback;
    }

    /**
     * The callback, if any, hears the end of the command whatever its outcome.
     */
    @Override
    public CommandFuture<CommandStatus<?>> execute(CommandExecutors executors, Priority priority) {
        CommandFuture<CommandStatus<?>> future = super.execute(executors, priority);
        if (mCallback != null) {
            future.observe(ThreadSchedulers.defaultScheduler(), mCallback);
        }
        return future;
    }

    public CommandCallback getCallback() {
        return mCallback;
    }
}
