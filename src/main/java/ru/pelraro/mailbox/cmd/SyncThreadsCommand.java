/*
 * Synchronizes a folder's thread list on the single SYNC executor through
 * FolderThreadsLoadCommand, a loader typed for MailThread items in a MailBoxFolder with Long keys.
 * It also logs a null status, every stored result and any cancellation.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(
        logCategory = "SYNC",
        logTag = "SyncThreadsCommand"
)
public class SyncThreadsCommand extends SyncMailItemsCommand {

    private static final Log log = Log.getLog(SyncThreadsCommand.class);

    public SyncThreadsCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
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
        // The cast is unchecked, so the parameters must be Long-keyed. Any createTypedLoader
        // override must also return a BaseMailCommand, or this cast throws.
        return (BaseMailCommand) createTypedLoader(context, (LoadMailsParams<Long>) params, initiator);
    }

    protected CheckNewItemsBase<MailThread, Long, MailBoxFolder> createTypedLoader(Context context,
                                                                                    LoadMailsParams<Long> params,
                                                                                    RequestInitiator initiator) {
        return new FolderThreadsLoadCommand(context, params, initiator);
    }

    @Override
    public SyncMailItemsCommand duplicate() {
        return new SyncThreadsCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }

    @Override
    public Object copy() {
        return duplicate();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors nonCodeExecutors) {
        final CommandStatus<?> commandStatus = super.onExecute(nonCodeExecutors);
        // A null status is only logged as a warning and is still returned unchanged to the caller.
        if (commandStatus == null) {
            log.w("Status is null");
        }
        return commandStatus;
    }

    /**
     * Holds this command's monitor while the base stores the status and the status is logged, so
     * concurrent setResult calls on this command cannot interleave.
     */
    @Override
    protected synchronized void setResult(CommandStatus status) {
        super.setResult(status);
        log.d("Setting result " + status);
    }

    @Override
    protected void onCancelled() {
        // The base cancellation handling runs first; the warning is logged only afterwards.
        super.onCancelled();
        log.w("Canceled");
    }
}
