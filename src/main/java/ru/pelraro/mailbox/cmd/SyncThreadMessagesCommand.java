/*
 * Runs a thread-message sync on the single SYNC executor, through a loader typed for MailMessage
 * items under a MailThread with String keys.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.LogConfig;

@LogConfig(
        logCategory = "SYNC",
        logTag = "SyncThreadMessagesCommand"
)
public class SyncThreadMessagesCommand extends SyncMailItemsCommand {

    public SyncThreadMessagesCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors nonCodeExecutors) {
        return nonCodeExecutors.getSingleCommandExecutor("SYNC");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params, RequestInitiator initiator) {
        // The cast to String-keyed parameters is unchecked at runtime, so callers must pass
        // parameters that really hold String keys.
        return (BaseMailCommand) createTypedLoader(context, (LoadMailsParams<String>) params, initiator);
    }

    /**
     * Typed hook that subclasses can override to supply another loader. createLoader casts its
     * result back to BaseMailCommand, so any override must return a BaseMailCommand.
     */
    protected CheckNewItemsBase<MailMessage, String, MailThread> createTypedLoader(Context context,
                                                                                    LoadMailsParams<String> params,
                                                                                    RequestInitiator initiator) {
        return new ThreadLoadCommand(context, params, initiator);
    }

    @Override
    public SyncMailItemsCommand duplicate() {
        // Rebuilds from the same context, parameters and initiator; copy returns this duplicate.
        return new SyncThreadMessagesCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }

    @Override
    public Object copy() {
        return duplicate();
    }

}
