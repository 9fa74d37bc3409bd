/*
 * Message-level sync: it supplies a MessagesLoadCommand as the loader the base class runs once
 * local changes are dealt with. It duplicates itself, also through copy, with the same context,
 * params, initiator and cache handler. The short constructor uses the STANDARD initiator and no
 * cache callback.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.TaskCallback;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMessagesCommand", logCategory = "SYNC")
public class SyncMessagesCommand extends SyncMailItemsCommand {

    public SyncMessagesCommand(Context context, LoadMailsParams<Long> params) {
    	// STANDARD maps to MEDIUM priority in priorityFor.
    	this(context, params, RequestInitiator.STANDARD, null);
    }
    
    public SyncMessagesCommand(Context context, LoadMailsParams params, RequestInitiator initiator, TaskCallback cacheHandler) {
        super(context, params, initiator,  cacheHandler);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("SYNC");
    }

    @Override
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params, RequestInitiator initiator) {
    	return createMessagesLoader(context, params, initiator);
    }
    
    protected MessagesLoadCommand createMessagesLoader(final Context context, final LoadMailsParams<Long> params, final RequestInitiator initiator) {
    	return new MessagesLoadCommand(context, params, initiator);
    }

	public SyncMailItemsCommand duplicate() {
		// getParams is cast back to LoadMailsParams, the type the constructor accepted.
		return new SyncMessagesCommand(getContext(), (LoadMailsParams) getParams(), getInitiator(), getCacheHandler());
	}

	@Override
	public Object copy() {
		return duplicate();
	} 
}
