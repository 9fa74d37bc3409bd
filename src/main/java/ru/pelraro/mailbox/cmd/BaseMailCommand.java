/*
 * Runs a load as a queue of steps on the command group executor. Steps are added with addCommand,
 * starting from startLoading, and onExecute takes them in order and blocks on each one. The
 * is...Response helpers sort a step's result into not modified, items, error or merge result.
 * Containers, items and the Subscribable parts of database responses gathered along the way
 * collect in one ResultCheckNewHolder. Once the queue is empty, onDone turns a run with no failure
 * into OK carrying that holder. Cancelling the command also cancels the step that is running.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MergeResult;
import ru.pelraro.mailbox.cmd.database.Subscribable;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.ItemsResponse;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of mail items (messages, threads) of a container (folder, thread) from the
 * server and merges it into the database. Runs its steps one after another like a command group;
 * the steps are queued by subclasses as the responses come in. Ends with OK holding a
 * {@link ResultCheckNewHolder}, or with the status of the step that failed.
 *
 * @param <T>  the item type
 * @param <ID> the container id type
 * @param <P>  the container type
 */
@LogConfig(logTag = "BaseMailCommand", logLevel = Level.D)
public abstract class BaseMailCommand<T, ID, P> extends Command<LoadMailsParams<ID>, Object> {

    private static final Log LOG = Log.getLog(BaseMailCommand.class);

    protected final Context mContext;
    private final RequestInitiator mInitiator;
    private final LinkedList<Command<?, ?>> mCommands = new LinkedList<>();
    private final List<P> mContainers = new ArrayList<>();
    private final List<T> mItems = new ArrayList<>();
    private final ResultCheckNewHolder<T, P> mResultHolder = new ResultCheckNewHolder<>();
    /**
     * Volatile so that onCancelled, on whatever thread it runs, reads the step the loop set last.
     */
    private volatile Command<?, ?> mCurrentCommand;
    /**
     * The last merge step made by createItemsMergeCommand. isMergeThreadsResult matches a result
     * to it by identity.
     */
    private Command<?, ?> mItemsMergeCommand;
    /**
     * Set once any page of items was prepared; onDone stores the server timestamp only then.
     */
    private boolean mItemsReceived;

    public BaseMailCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        super(params);
        mContext = context.getApplicationContext();
        mInitiator = initiator;
    }

    /**
     * Queues the first step of the load.
     */
    protected abstract void startLoading();

    abstract Command<?, ?> createLoadCommand(LoadMailsParams<ID> params, RequestInitiator initiator);

    abstract Command<?, ?> createMergeMessages(List<T> items, int offset);

    abstract boolean shouldContinue(List<T> list, P container, int offset);

    abstract long getServerTimestamp();

    /**
     * Loads of the other folders and threads the given ids name; none by default.
     */
    protected List<Command> createChildCommands(Collection<Long> ids, Collection<String> threadIds) {
        return Collections.emptyList();
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return getParams().getMailboxContext();
    }

    public RequestInitiator getInitiator() {
        return mInitiator;
    }

    int getPageLimit() {
        return getParams().getLimit();
    }

    public void addCommand(Command<?, ?> command) {
        // The same lock guards addLast and pollFirst, so steps queued from another thread while
        // the loop polls are added to the deque one at a time.
        synchronized (mCommands) {
            mCommands.addLast(command);
        }
    }

    private Command<?, ?> nextCommand() {
        synchronized (mCommands) {
            return mCommands.pollFirst();
        }
    }

    Command<?, ?> createRequestCommand(LoadMailsParams<ID> params) {
        return createLoadCommand(params, mInitiator);
    }

    Command<?, ?> createItemsMergeCommand(List<T> items, int offset) {
        mItemsMergeCommand = createMergeMessages(items, offset);
        return mItemsMergeCommand;
    }

    @Override
    @Nullable
    protected Object onExecute(CommandExecutors executors) {
        Command<?, ?> command;
        // A step may queue further steps while it is handled, and the loop takes them in order
        // until the queue is empty or the command is cancelled. Steps still queued at cancellation
        // are never run.
        while (!isCancelled() && (command = nextCommand()) != null) {
            mCurrentCommand = command;
            onExecuteCommand(command, executors);
        }
        mCurrentCommand = null;
        // onDone is skipped after cancellation, so a cancelled load returns whatever result it
        // had.
        if (!isCancelled()) {
            onDone();
        }
        return getResult();
    }

    @Nullable
    @CheckForNull
    protected <V> V onExecuteCommand(Command<?, V> command, CommandExecutors executors) {
        V result = null;
        try {
            // Blocks the loop's thread until the step ends.
            result = command.execute(executors).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the loop's caller and cancels the step, since its
            // result is no longer waited for.
            Thread.currentThread().interrupt();
            command.cancel();
        } catch (CancellationException e) {
            LOG.d("Command " + command + " was cancelled");
        } catch (ExecutionException e) {
            // A failed or cancelled step is only logged and yields null, and the loop goes on with
            // the next step.
            LOG.e("Command " + command + " failed", e.getCause());
        }
        // A database response whose object is Subscribable is kept in the holder and can be read
        // back through getSubscribables.
        if (result instanceof AsyncDbHandler.CommonResponse
                && ((AsyncDbHandler.CommonResponse) result).getObj() instanceof Subscribable) {
            mResultHolder.addSubscribable((Subscribable<T>) ((AsyncDbHandler.CommonResponse) result).getObj());
        }
        return result;
    }

    /**
     * Called once all steps ran: a load that failed nowhere ends with OK and the loaded items.
     */
    protected void onDone() {
        Object result = getResult();
        // The condition reads as: the result is null, or it is OK and not NOT_MODIFIED. An error
        // status or NOT_MODIFIED is left as it was. If no step set a result, the load still ends
        // with OK. With no items received, the holder's result value stays 0.
        if (result == null || CommandStatusHelper.statusOK(result) && !(result instanceof CommandStatus.NOT_MODIFIED)) {
            if (mItemsReceived) {
                mResultHolder.setResult(getServerTimestamp());
            }
            setResult(new CommandStatus.OK<>(mResultHolder));
        }
    }

    public boolean statusOK() {
        return CommandStatusHelper.statusOK(getResult());
    }

    <V> boolean isNotModifiedResponse(Command<?, V> command, V result) {
        return result instanceof CommandStatus.NOT_MODIFIED;
    }

    <V> boolean isItemsResponse(Command<?, V> command, V result) {
        return result instanceof CommandStatus.OK && ((CommandStatus.OK) result).getData() instanceof ItemsResponse;
    }

    <V> boolean isErrorResponse(Command<?, V> command, V result) {
        return result instanceof CommandStatus && !(result instanceof CommandStatus.OK);
    }

    <V> boolean isMergeThreadsResult(Command<?, V> command, V result) {
        // Compares the step itself with the stored merge step, so merge results from other steps
        // do not count.
        return command == mItemsMergeCommand && result instanceof AsyncDbHandler.CommonResponse
                && ((AsyncDbHandler.CommonResponse) result).getObj() instanceof MergeResult;
    }

    void onContainersReceived(List<P> containers) {
        // Replaces the containers rather than adding to them, both here and in the holder; the
        // last call wins.
        mContainers.clear();
        mContainers.addAll(containers);
        mResultHolder.setContainers(containers);
    }

    void onItemsPrepared(List<T> items) {
        mItemsReceived = true;
        // mItems keeps only the latest page, while the holder appends. After two pages of 20,
        // getItems gives 20 and the holder 40.
        mItems.clear();
        mItems.addAll(items);
        mResultHolder.addItems(items);
    }

    List<P> getContainers() {
        return mContainers;
    }

    List<T> getItems() {
        return mItems;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Read once into a local, since the loop may clear the field meanwhile.
        Command<?, ?> current = mCurrentCommand;
        if (current != null) {
            current.cancel();
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getCommandGroupExecutor();
    }

    /**
     * What a load gathered: the items, the database parts that report their changes, and the
     * server value of the container (see {@link #getServerTimestamp()}).
     */
    public static class ResultCheckNewHolder<T, P> {
        private final List<T> mItems = new ArrayList<>();
        private final List<Subscribable<T>> mSubscribables = new ArrayList<>();
        private final List<P> mContainers = new ArrayList<>();
        private long mResult;

        /**
         * Appends the other holder's items and subscribables, replaces the result value with the
         * other's, and leaves the containers as they are.
         */
        public synchronized void addAll(ResultCheckNewHolder<T, P> other) {
            mItems.addAll(other.getItems());
            mSubscribables.addAll(other.getSubscribables());
            mResult = other.getResult();
        }

        synchronized void addItems(Collection<T> items) {
            mItems.addAll(items);
        }

        synchronized void addSubscribable(Subscribable<T> subscribable) {
            mSubscribables.add(subscribable);
        }

        synchronized void setContainers(Collection<P> containers) {
            mContainers.clear();
            mContainers.addAll(containers);
        }

        /**
         * The containers as stored after the last merge of the load.
         */
        public synchronized List<P> getContainers() {
            // The getters hand out copies taken under the lock, so callers can iterate while the
            // load still adds.
            return new ArrayList<>(mContainers);
        }

        synchronized void setResult(long result) {
            mResult = result;
        }

        public synchronized List<T> getItems() {
            return new ArrayList<>(mItems);
        }

        public synchronized List<Subscribable<T>> getSubscribables() {
            return new ArrayList<>(mSubscribables);
        }

        public synchronized long getResult() {
            return mResult;
        }
    }
}
