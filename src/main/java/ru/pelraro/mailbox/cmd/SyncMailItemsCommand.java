/*
 * Runs one mail sync for a mailbox on the single SYNC executor. onExecute starts a SyncProcess
 * group, blocks on its future and returns the group's status, with OK results rebuilt around the
 * load data it collected. The group first counts offline changes. While some remain, for at most
 * five rounds, it sends a transport-built batch and recounts after the batch's last command. It
 * then runs the subclass loader, loads meta-thread folders and queues child loads for the folder
 * and thread ids gathered from the changes. onCancelled and onExecute share pendingRequest and
 * cancelled under this object's lock.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.arbiter.SyncCategory;
import ru.pelraro.mailbox.cmd.database.SelectAccountWithSyncedStatus;
import ru.pelraro.mailbox.cmd.database.SelectChangedMessagesCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedThreadsRepresentationsCommand;
import ru.pelraro.mailbox.cmd.database.SelectOfflineChangesCount;
import ru.pelraro.mailbox.cmd.database.Subscribable;
import ru.pelraro.mailbox.cmd.database.TaskCallback;
import ru.pelraro.mailbox.cmd.database.metathreads.LoadMetaThreadFolders;
import ru.pelraro.mailbox.cmd.imap.ImapSyncCommand;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsNotCommittedCommand;
import ru.pelraro.mailbox.cmd.server.SyncedAccountsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMailItemsCommand", logCategory = "SYNC")
public abstract class SyncMailItemsCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>>
		extends CommandStatusHelper
        implements Copyable<SyncMailItemsCommand> {

    private final Log log;
    private final RequestInitiator initiator;
    private final boolean cacheOnly;
    /**
     * Future of the running SyncProcess; written and read only while holding this object's lock.
     */
    private CommandFuture pendingRequest;
    private boolean cancelled;
    /**
     * Derived once from the initiator by priorityFor and used when starting the SyncProcess.
     */
    private final Priority priority;
    private final TaskCallback<T> cacheHandler;
    @Nullable
    private final SyncProcess<T, P> syncHelper;

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.NetworkResponse httpResponse) throws NetworkCommand.PostExecuteException {
        return buildPostResult(httpResponse);
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        this(context, params, initiator, false);
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator, boolean cacheOnly) {
        this(context, params, initiator, null, cacheOnly);
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator, @Nullable TaskCallback<T> handler) {
        this(context, params, initiator, handler, false);
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator,
                                @Nullable TaskCallback<T> handler, boolean cacheOnly) {
        super(context, params);
        this.cacheOnly = cacheOnly;
        this.initiator = initiator;
        String message = String.format("%s started. Request type: %s, range %d:%d, containerId: %s, account: %s",
                getClass().getSimpleName(), initiator, params.getOffset(), params.getLimit(), params.getContainerId(),
                params.getMailboxContext().getProfile());
        this.log = Log.getLog(this);
        this.log.i(message);

        // The loader must exist before the sync helper, which runs it once local changes are dealt
        // with.
        BaseMailCommand<T, ID, P> loader = createLoader(context, params, initiator);
        this.cacheHandler = handler;
        this.syncHelper = createSyncHelper(context, params, loader, cacheHandler);
        // priorityFor throws IllegalArgumentException for an initiator other than BACKGROUND,
        // MANUAL or STANDARD. A null initiator fails at the switch with NullPointerException, so
        // no such command is constructed.
        this.priority = priorityFor(initiator);
        setResult(new CommandStatus.NOT_EXECUTED<>());
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("SYNC");
    }

    /**
     * A new command with the same params, initiator and cache settings.
     */
    public abstract SyncMailItemsCommand duplicate();

    protected abstract BaseMailCommand<T, ID, P> createLoader(final Context context, final LoadMailsParams<ID> params,
                                                            final RequestInitiator initiator);

    @NonNull
    @Override
    protected CommandDescriptor getReusePolicy() {
        return new CommandDescriptor.CommandInstanceDescriptor(this, SyncCategory.class);
    }

    protected boolean isCacheOnly() {
        return cacheOnly;
    }

    /**
     * Default helper wraps the loader and the cache handler for the params' mailbox context.
     */
    protected SyncProcess<T, P> createSyncHelper(Context context, LoadMailsParams<ID> params,
                                                 BaseMailCommand<T, ID, P> loadCommand,
                                                 TaskCallback<T> cacheHandler) {
        return new SyncProcess<T, P>(context, params.getMailboxContext(), loadCommand, cacheHandler);
    }

    public RequestInitiator getInitiator() {
        return initiator;
    }

    public TaskCallback<T> getCacheHandler() {
        return cacheHandler;
    }

    /**
     * Default post-result for onPostExecuteRequest: a NoOpCommand whatever the response holds.
     */
    protected NoOpCommand buildPostResult(NetworkCommand.NetworkResponse httpResponse) throws NetworkCommand.PostExecuteException {
        return new NoOpCommand();
    }

    /**
     * Command group doing the sync work. Its state is the round counter, the accumulated load
     * data, the folder and thread ids gathered from local changes, the current batch of change
     * commands, and two flags gating account and meta-folder loading.
     */
    @LogConfig(logCategory = "SYNC", logTag = "SyncCmd")
    static class SyncProcess<T extends Identifier<String>, P extends Identifier<?>> extends CommandRequestFactory {

        /**
         * Only commands of these classes are accepted by the CommandRequestFactory.
         */
        private static final Class<?>[] commandClasses = new Class<?>[]{
                PendingSyncActionCommand.class, SyncMovedThreadsCommand.class,
                MarkThreadsSyncCommand.class, MarkMailsCommand.class, MarkSpamRequest.class, MarkNoSpamRequest.class,
                SyncUnsubscribeMessageRequest.class, MoveFlaggedFoldersCommand.class, ImapSyncCommand.class,
                BaseMailCommand.class
        };

        /**
         * Count of local-change batches sent; handleLocalChanges stops sending once it reaches 5.
         */
        private int iterations = 0;
        private final BaseMailCommand.ResultCheckNewHolder<T, P> syncData = new BaseMailCommand.ResultCheckNewHolder<>();
        /**
         * TreeSets keep ids sorted and free of duplicates across rounds until clearPendingIds
         * empties them.
         */
        private final Set<Long> folderIds = new TreeSet<>();
        private final Set<String> threadIds = new TreeSet<>();
        private final BaseMailCommand<T, ?, ?> loadCommand;
        private final TaskCallback<T> cacheCallback;
        /**
         * Holds only the current batch; each sendLocalChanges call replaces it, so the failure and
         * completion checks apply to the latest batch.
         */
        private List<Command<?, ?>> changedCommands = Collections.emptyList();
        private final Log log = Log.getLog(this);
        /**
         * Set when LoadMetaThreadFolders is queued and cleared when its result arrives; while set,
         * neither a second meta-folder load nor the account lookup is queued.
         */
        private boolean finished;
        /**
         * Once set, SelectAccountWithSyncedStatus is never queued again by this group.
         */
        private boolean started;

        protected SyncProcess(Context context, MailboxContext mailboxContext, BaseMailCommand<T, ?, ?> loadCommand, TaskCallback<T> cacheCallback) {
            super(context, mailboxContext, commandClasses);
            this.loadCommand = loadCommand;
            this.cacheCallback = cacheCallback;
            // Every sync starts by counting offline changes; that count decides between sending
            // changes and loading.
            addCommand(new SelectOfflineChangesCount(getContext(), new BaseParams(getMailboxContext())));
        }

        @Override
        public CommandRequestFactory.StatusCallback getStatusCallback() {
            // A callback that ignores every status, so sub-command statuses are not reported from
            // here.
            return new CommandRequestFactory.StatusCallback() {
                @Override
                public void onCommandStatus(CommandStatus<?> status, CommandRequestFactory command1) {
                }
            };
        }

        @CheckForNull
        @Nullable
        @Override
        protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
            R result = super.onExecuteCommand(command, executors);
            // Load results are merged into syncData, and a non-OK result that is a database
            // response is treated as a change count. Either way the account lookup is tried.
            if (command instanceof BaseMailCommand) {
                if (CommandStatusHelper.statusOK(result)) {
                    BaseMailCommand.ResultCheckNewHolder<T, P> resultCheckNewHolder = (BaseMailCommand.ResultCheckNewHolder<T, P>)
                            ((CommandStatus.OK) result).getData();
                    onLoaded((BaseMailCommand) command, resultCheckNewHolder);
                } else if (result instanceof AsyncDbHandler.CommonResponse<?, ?>) {
                    handleLocalChanges((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
                }
                loadSyncedAccounts();
            } else if (command instanceof SelectOfflineChangesCount && result != null) {
                handleLocalChanges((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
            } else if (command instanceof SelectChangedThreadsRepresentationsCommand && result != null) {
                AsyncDbHandler.CommonResponse<MailThreadRepresentation, String> threads = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, String>) result;
                // Folder and thread ids of the changed threads and messages are kept for the
                // loader's child commands.
                if (threads.getCount() > 0) {
                    addFolderIds(folderIdsOf(threads.getList()));
                    addThreadIds(threadIdsOf(threads.getList()));
                }
            } else if (command instanceof SelectChangedMessagesCommand && result != null) {
                AsyncDbHandler.CommonResponse<MailMessage, Integer> messages = (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result;
                addFolderIds(folderIdsOfMessages(messages.getList()));
                addThreadIds(threadIdsOfMessages(messages.getList()));
            } else if (command instanceof SelectAccountWithSyncedStatus && result != null) {
                addAccountCommands((AsyncDbHandler.CommonResponse<MailboxProfile, String>) result);
            } else if (command instanceof LoadMetaThreadFolders && result != null) {
                // Once meta-thread folders are found, id 0 joins the pending folder ids. Child
                // loads are then queued for all pending ids, the ids are cleared for the next
                // round, and clearing finished lets the account lookup run.
                if (hasFolders((AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result)) {
                    addFolderId(0L);
                }
                loadChangedItems();
                clearPendingIds();
                finished = false;
                loadSyncedAccounts();
            }

            // A failed command of the current batch ends the whole sync: its status becomes the
            // group result and every queued command is removed. NOT_EXECUTED is not counted as a
            // failure.
            if (changedCommands.contains(command) && !CommandStatusHelper.statusOK(result) && !(result instanceof CommandStatus.NOT_EXECUTED)) {
                log.e("Sync command " + command.getClass().getSimpleName() + " failed to finish. Setting result " + result);
                setResult(result);
                removeAllCommands();
            } else if (!changedCommands.isEmpty() && command == changedCommands.get(changedCommands.size() - 1)) {
                log.i("Sync finished successfully");
                // check again for changes made while the previous batch was being sent
                addCommand(new SelectOfflineChangesCount(getContext(), new BaseParams(getMailboxContext())));
            }

            return result;
        }

        /**
         * Queues the account lookup at most once per group, and not while a meta-folder load is
         * pending.
         */
        private void loadSyncedAccounts() {
            if (!started && !finished) {
                started = true;
                addCommand(new SelectAccountWithSyncedStatus(getContext(), false));
            }
        }

        /**
         * A null or empty account list queues neither the synced accounts nor the push settings
         * command.
         */
        private void addAccountCommands(AsyncDbHandler.CommonResponse<MailboxProfile, String> response) {
            if (response.getList() != null && !response.getList().isEmpty()) {
                addCommand(new SyncedAccountsCommand(getContext(), getMailboxContext()));
                addCommand(new SendPushSettingsCommand(getContext(), getMailboxContext(), response.getList()));
            }
        }

        /**
         * Every load result is merged into syncData. Only the main loader's result, compared by
         * identity, replays subscribables to the cache callback between onStart and onFinish.
         * Because syncData is cumulative, all data merged so far is replayed.
         */
        protected void onLoaded(BaseMailCommand<?, ?, ?> loadCommand, BaseMailCommand.ResultCheckNewHolder<T, P> resultCheckNewHolder) {
            syncData.addAll(resultCheckNewHolder);
            if (loadCommand == this.loadCommand && cacheCallback != null) {
                cacheCallback.onStart();
                for (Subscribable<T> subscribable : syncData.getSubscribables()) {
                    subscribable.subscribe(cacheCallback);
                }
                cacheCallback.onFinish();
            }
        }

        // Sends local changes first (at most 5 rounds), then loads from the server
        private void handleLocalChanges(AsyncDbHandler.CommonResponse<MailMessage, Integer> result) {
            // For counts 3, 2, 1, 1, 1 and 1, the first five each send a batch and raise
            // iterations to 5. The sixth falls through to loading with the changes left unsent. A
            // count of 0 loads at once, and a negative count matches neither branch and queues
            // nothing.
            if (result.getCount() == 0 || result.getCount() > 0 && iterations >= 5) {
                if (result.getCount() == 0) {
                    log.i("No local changes");
                } else {
                    log.e("Has local changes, but send limit exceeded");
                }
                addCommand(loadCommand);
                loadMetaThreadFolders();
            } else if (result.getCount() > 0 && iterations < 5) {
                // The changed threads and messages are selected ahead of the batch, so their ids
                // are gathered along with the changes being sent.
                addCommand(new SelectChangedThreadsRepresentationsCommand(getContext(), new SelectChangedThreadsRepresentationsCommand.Params(getMailboxContext().getProfile().getLogin())));
                addCommand(new SelectChangedMessagesCommand(getContext(), new BaseParams(getMailboxContext())));
                log.i("Sending local changes to server. Iteration #" + iterations);
                sendLocalChanges();
            }
        }

        private void sendLocalChanges() {
            // The transport builds the change commands. The push settings command is queued after
            // them but kept out of changedCommands, so its failure does not abort the sync.
            changedCommands = new ArrayList<>(getMailboxContext().getTransport().createSyncChangesCommands(getContext(), getMailboxContext(), notifyAuthFailure()));
            for (Command<?, ?> command : changedCommands) {
                addCommand(command);
            }
            addCommand(new SendPushSettingsNotCommittedCommand(getContext(), getMailboxContext()));
            iterations++;
        }

        protected void addFolderIds(List<Long> folderIds) {
            this.folderIds.addAll(folderIds);
        }

        protected void addFolderId(Long folderId) {
            this.folderIds.add(folderId);
        }

        protected void addThreadIds(List<String> threadIds) {
            this.threadIds.addAll(threadIds);
        }

        /**
         * Returns the set itself, not a copy.
         */
        protected Collection<Long> getFolderIds() {
            return folderIds;
        }

        /**
         * Guarded by finished, so only one meta-folder load is pending at a time.
         */
        protected void loadMetaThreadFolders() {
            if (!finished) {
                finished = true;
                addCommand(new LoadMetaThreadFolders(getContext(), getFolderIds(), getMailboxContext().getProfile().getLogin()));
            }
        }

        private void loadChangedItems() {
            // Child commands come from the loader for all folder and thread ids gathered so far.
            for (Command<?, ?> command : loadCommand.createChildCommands(folderIds, threadIds)) {
                addCommand(command);
            }
        }

        private void clearPendingIds() {
            threadIds.clear();
            folderIds.clear();
        }

        private List<Long> folderIdsOf(List<MailThreadRepresentation> representations) {
            Set<Long> ids = new TreeSet<>();
            for (MailThreadRepresentation threadRepresentation : representations) {
                ids.add(threadRepresentation.getFolderId());
            }
            return new ArrayList<>(ids);
        }

        private List<Long> folderIdsOfMessages(List<MailMessage> messages) {
            Set<Long> ids = new TreeSet<>();
            for (MailMessage message : messages) {
                // A folder id of -1 is skipped here, as is a null thread id below.
                if (message.getFolderId() != -1) {
                    ids.add(message.getFolderId());
                }
            }
            return new ArrayList<>(ids);
        }

        private List<String> threadIdsOfMessages(List<MailMessage> messages) {
            Set<String> threadIds = new TreeSet<>();
            for (MailMessage message : messages) {
                if (message.getMailThreadId() != null) {
                    threadIds.add(message.getMailThreadId());
                }
            }
            return new ArrayList<>(threadIds);
        }

        private List<String> threadIdsOf(List<MailThreadRepresentation> representations) {
            Set<String> ids = new TreeSet<>();
            for (MailThreadRepresentation threadRepresentation : representations) {
                ids.add(threadRepresentation.getMailThread().getId());
            }
            return new ArrayList<>(ids);
        }

        private boolean hasFolders(AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response) {
            return response.getList() != null && !response.getList().isEmpty();
        }
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
    	try {
    		// Starts the group on the executors with this command's priority.
    		CommandFuture<Object> future = syncHelper.execute(executors, priority);
    		// Same lock as onCancelled: a cancel that came before the future existed is applied
    		// here, and one that comes after finds pendingRequest.
    		synchronized(this) {
				pendingRequest = future;
				if (cancelled) {
					future.cancel();
					return new CommandStatus.CANCELLED<>();
				}
			} 
    		// Blocks until the group finishes.
    		Object result = future.get();
    		log.i("Sync cmd exited with result " + result);
    		// OK results, including a NOT_MODIFIED that passes the OK check, are rebuilt around
    		// the accumulated syncData. Other statuses, such as a failed batch's status, are
    		// returned as they are.
    		if (result instanceof CommandStatus.OK) {
    			if (result instanceof CommandStatus.NOT_MODIFIED) {
    				return new CommandStatus.NOT_MODIFIED<>(syncHelper.syncData);
    			} else {
    				return new CommandStatus.OK<>(syncHelper.syncData);
    			}
    		} else {
    			return (CommandStatus<?>) result;
    		}
    	} catch (InterruptedException | ExecutionException e) {
			// An interrupt while waiting or a failure inside the group becomes an ERROR holding
			// the exception.
			return new CommandStatus.ERROR<>(e);
		} 
    }
    
    @Override
    protected void onCancelled() {
    	// If the group has not started yet, only the cancelled flag and CANCELLED result are set here.
    	synchronized (this) {
    		log.w("Sync cancelled");
    		if (pendingRequest != null) {
    			pendingRequest.cancel();
    		}    		
    		cancelled = true;
    		setResult(new CommandStatus.CANCELLED<>());
		}
    }
    
	public Priority priorityFor(RequestInitiator requestType) {
		switch (requestType) {
			case BACKGROUND:
				return Priority.LOW;
			case MANUAL:
			case STANDARD:
				return Priority.MEDIUM;
			default:
				throw new IllegalArgumentException("Unexpected request initiator: " + requestType);
		}
	}
	
    /**
     * Returns true for the listed auth, access, redirect, session, retry-limit and missing header,
     * body or message statuses, for NOT_EXECUTED and NOT_COMPLETED, or when the command was
     * cancelled. OK and any other error give false. So a MarkThreadCommand left NOT_EXECUTED keeps
     * its local marks.
     */
    public static boolean isFinalFailure(Command<?, ?> command) {
        Object result = command.getResult();
        return result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.NO_AUTH_MULTIPLE ||
                result instanceof CommandStatus.FOLDER_ACCESS_DENIED || result instanceof CommandStatus.REDIRECT ||
                result instanceof CommandStatus.CANCELLED  || result instanceof CommandStatus.AUTH_CANCELLED ||
                result instanceof CommandStatus.NOT_EXECUTED ||  result instanceof CommandStatus.NOT_COMPLETED ||
                result instanceof CommandStatus.BAD_SESSION || result instanceof CommandStatus.ERROR_INVALID_LOGIN ||
                result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED || result instanceof MailCommandStatus.NO_HEADER||
                result instanceof MailCommandStatus.NO_BODY  || result instanceof MailCommandStatus.NO_MSG ||
                command.isCancelled();
    }
}
