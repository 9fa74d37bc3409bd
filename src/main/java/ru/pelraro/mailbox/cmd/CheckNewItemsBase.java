/*
 * Drives one paged sync of a container (a folder or a thread) as a chain of child commands. The
 * chain runs a database load of the container, then a server request, then merges of the returned
 * containers and items, then further requests while merges report nothing merged. onExecuteCommand
 * is the hub: it classifies each finished child and queues the next step with addCommand. The
 * steps share the found container, the copied item page and the merge-attempt count, which shifts
 * the offset of later requests. Subclasses supply the concrete load, merge, update and delete
 * commands and the container's last-modified stamp.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.AppComponents;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeResult;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ItemsResponse;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CheckNewItemsBase", logLevel = Level.D)
public abstract class CheckNewItemsBase<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends BaseMailCommand<T, ID, P> {
    private final static Log LOG = Log.getLog(CheckNewItemsBase.class);
    /**
     * Held only until the container load succeeds; matching by identity lets isSuccessfulResponse
     * ignore the results of every other command.
     */
    private LoadEntity<ID, P> loadEntity;
    private P container;
    /**
     * Counts merges that reported nothing merged; it feeds getEffectiveOffset and, once past 5,
     * switches the next step to the delete command.
     */
    private int mergeAttempts = 0;
    private List<T> items;
    private Command<?, ?> mergeCommand;

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        super(context, params, initiator);
        // The container load is queued from the constructor, so both constructors start with it.
        startLoading();
    }

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> params) {
        this(context, params, RequestInitiator.STANDARD);
    }

    @Override
    protected void startLoading() {
        addCommand(prepareLoad(new CommandParams<>(getParams().getContainerId(), getParams().getAccount())));
    }

    @Override
    int getPageLimit() {
        return AppComponents.from(getContext()).getLoadLimit();
    }

    private LoadEntity<ID, P> prepareLoad(CommandParams<ID> params) {
        loadEntity = createLoadEntity(params);
        return loadEntity;
    }

    MergeChunkToDb<? extends MergeChunkToDb.Params<P>, ?, Integer> createMergeCommand(List<P> items) {
        return createMergeChunk(items);
    }

    Command<?, ?> createCheckCommand(List<P> items) {
        mergeCommand = createUpdateCommand(items);
        return mergeCommand;
    }

    private Command<?, ?> createRetryCommand() {
        return createDeleteCommand();
    }

    <V> boolean isSuccessfulResponse(Command<?, V> command, V result) {
        // Only the result of the pending load entity counts, and only when it is non-null and not
        // failed.
        return command == loadEntity && result != null && !((AsyncDbHandler.CommonResponse) result).isFailed();
    }

    @Override
    @Nullable
    @CheckForNull
    protected  <V> V onExecuteCommand(Command<?, V> command, CommandExecutors executors) {
        V result = super.onExecuteCommand(command, executors);
        if (isSuccessfulResponse(command, result)) {
            // Cleared so that a later result can never be taken for the container load again.
            loadEntity = null;
//            noinspection unchecked
            container = (P) ((AsyncDbHandler.CommonResponse) result).getObj();
            onContainerFound(container);
            // The first server request is built only once the container is known, because
            // createNextParams reads its last-modified stamp.
            addCommand(createRequestCommand(createNextParams()));
        } else if (isNotModifiedResponse(command, result)) {
            setResult(new CommandStatus.NOT_MODIFIED<List<T>>());
        } else if (hasNotReadyStatus()) {
            setResult(getResult());
        } else if (isItemsResponse(command, result)) {
            onItemsReceived(((CommandStatus.OK<ItemsResponse<T, P>>) result).getData());
        } else if(isErrorResponse(command, result)) {
            setResult(result);
        } else if (isMergeThreadsResult(command, result)) {
            onMergeResult((MergeResult) ((AsyncDbHandler.CommonResponse) result).getObj());
        }
        return result;
    }

    private boolean hasNotReadyStatus() {
        return getResult() instanceof MailCommandStatus.IMAP_ACTIVATION_NOT_READY;
    }

    protected boolean isNotModified() {
        return getResult() instanceof CommandStatus.NOT_MODIFIED;
    }

    protected void onContainerFound(P container) {
        //nothing to do
    }

    void onItemsReceived(ItemsResponse<T, P> data) {
        // Copied so that the later hooks and merges work on this command's own list.
        items = new ArrayList<>(data.getItems());
        onContainersReceived(data.getContainers());
        // The last container whose id equals the requested id becomes the current one; with no
        // match, the container from the database load stays.
        findContainer(getContainers());
        onItemsPrepared(items);
        // The last-modified stamp is stored and onItemsLoaded runs only for the first page (offset
        // 0) of a limited load.
        if (hasLimit() && getParams().getOffset() == 0) {
            setLastModified(container, data.getLastModified());
            onItemsLoaded(items);
        }
        // A counters-only response updates the containers through the check command instead of a
        // full merge.
        if (!data.isCountersOnly()) {
            addCommand(createMergeCommand(getContainers()));
        } else {
            addCommand(createCheckCommand(getContainers()));
        }
        // A limit of 0 or less skips merging the items themselves.
        if(hasLimit()) {
            addCommand(createItemsMergeCommand(items, getEffectiveOffset()));
        } else {
            LOG.i("Items will not be merged");
        }
        LOG.d("received " + items.size() + " messages");
        onItemsProcessed();
    }

    void onItemsProcessed() {
        //hook for subclasses
    }

    protected boolean hasLimit() {
        return getParams().getLimit() > 0;
    }

    private void onMergeResult(MergeResult mergeResult) {
        LOG.d("merged " + mergeResult.isMerged());
        // The next page starts one limit past the effective offset; for example offset 0, limit 20
        // and no attempts give 20.
        boolean canContinue = shouldContinue(items, getContainer(), getEffectiveOffset() + getParams().getLimit());
        if (!mergeResult.isMerged() && canContinue) {
            mergeAttempts++;
            // On the sixth unmerged result (mergeAttempts reaches 6) the delete command replaces
            // another request.
            Command command = mergeAttempts > 5 ? createRetryCommand() : createRequestCommand(createNextParams());
            addCommand(command);
        }
    }

    private void findContainer(List<P> containers) {
        for (P container : containers) {
            if (container.getId().equals(getParams().getContainerId())) {
                this.container = container;
            }
        }
    }

    private LoadMailsParams<ID> createNextParams() {
        // A forced refresh sends 1 instead of the container's stored stamp.
        long modified = getParams().isForceRefreshMessages() ? 1 : getLastModified(container);
        return new LoadMailsParams<>(getParams().getMailboxContext(),
                getParams().getContainerId(), getEffectiveOffset(),
                getParams().getLimit(), modified, false,
                getParams().isUserKnown(), getParams().shouldResetNewEmailsCounter());
    }

    P getContainer() {
        return container;
    }

    int getEffectiveOffset() {
        // From the first page the offset grows by one limit per attempt, so limit 20 with 2
        // attempts gives 40. From a later page it steps back, so offset 100, limit 20 and 1
        // attempt give 100 - 20 - 5 = 75. Negative results become 0.
        return Math.max(getParams().getOffset() == 0 ? mergeAttempts * getParams().getLimit() : getParams().getOffset() - mergeAttempts * getParams().getLimit() - 5, 0);
    }

    @Override
    protected void onDone() {
        super.onDone();
        // Logs unless the command was cancelled without an OK status.
        if (!isCancelled() || statusOK()) {
            LOG.d("finish");
        }
    }

    abstract LoadEntity<ID, P> createLoadEntity(CommandParams<ID> params);

    protected void onItemsLoaded(List<T> list) {}

    abstract Command<?, ?> createDeleteCommand();
    protected abstract void setLastModified(P container, long lastModified);
    protected abstract long getLastModified(P container);

    abstract MergeChunkToDb<? extends MergeChunkToDb.Params<P>, ?, Integer> createMergeChunk(List<P> items);

    abstract Command<?, ?> createUpdateCommand(List<P> items);
}
