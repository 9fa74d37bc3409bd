/*
 * Runs a search sync on the single SYNC executor with SearchLoadCommand as its loader. Copies are
 * rebuilt from the same context, parameters and initiator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.log.LogConfig;

@LogConfig(
        logCategory = "SYNC",
        logTag = "SyncSearchCommand"
)
public class SyncSearchCommand extends SyncMailItemsCommand {

    public SyncSearchCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors nonCodeExecutors) {
        return nonCodeExecutors.getSingleCommandExecutor("SYNC");
    }

    @Override
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return new SearchLoadCommand(context, params, initiator);
    }

    @Override
    public SyncMailItemsCommand duplicate() {
        // Rebuilds through the three-argument constructor, so the copy is again a search command
        // over the same parameters.
        return new SyncSearchCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
