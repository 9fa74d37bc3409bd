/*
 * Replays stored pending move operations. It reads them from the database, splits them into
 * newsletters-only and other operations, and for each source folder in each part queues one move
 * of all messages from the listed senders. Folders whose move succeeds are collected. Once no
 * commands remain after a move, a clear command is queued for each collected folder, so records
 * for failed moves stay in the database. The group result is set to OK on completion whatever the
 * individual outcomes.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.ClearPendingOperationDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectPendingOperationDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MoveAllMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.PendingOperation;
import ru.pelraro.utils.CollectionHelpers;

public class PendingOperationsCommand extends CommandRequestFactory {

    /**
     * Source folders of successful moves; a folder that appears in both partitions can be listed
     * twice.
     */
    private final List<Long> folderIds = new ArrayList<>();

    public PendingOperationsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new SelectPendingOperationDbCmd(context, mailboxContext.getProfile().getLogin()));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        R result = super.onExecuteCommand(command, executors);

        // A result of any other type queues nothing, and the group still finishes with OK.
        if (command instanceof SelectPendingOperationDbCmd && result instanceof AsyncDbHandler.CommonResponse) {
            List<PendingOperation> operations = ((AsyncDbHandler.CommonResponse) result).getList();
            processOperations(operations);
        } else if (command instanceof MoveAllMessageCommand) {
            onMoveCompleted((MoveAllMessageCommand) command, result);
        }
        return result;
    }

    private void processOperations(List<PendingOperation> operations) {
        // The two parts never share a move command, because only the newsletter part sets the
        // newslettersOnly flag on its moves.
        Pair<Collection<PendingOperation>, Collection<PendingOperation>> result = splitNewslettersOnly(operations);
        Collection<PendingOperation> newslettersOnly = result.first;
        Collection<PendingOperation> other = result.second;
        moveGroups(newslettersOnly, true);
        moveGroups(other, false);
    }

    private void moveGroups(Collection<PendingOperation> operations, boolean newslettersOnly) {
        // Queues one move per source folder. Example: operations (folder 1, a), (folder 1, b) and
        // (folder 2, c) produce two moves, folder 1 with senders [a, b] and folder 2 with [c].
        Map<Long, List<String>> groups = groupByFolderAndSender(operations);
        for (Map.Entry<Long, List<String>> entry : groups.entrySet()) {
            Long fromFolderId = entry.getKey();
            List<String> senders = entry.getValue();
            // 500002L is the destination folder id
            MoveAllMessageCommand.Params moveParams = new MoveAllMessageCommand.Params(getMailboxContext(), fromFolderId, 500002L);
            moveParams.withFromList(senders);
            if (newslettersOnly) {
                moveParams.newslettersOnly();
            }
            addCommand(new MoveAllMessageCommand(getContext(), moveParams));
        }
    }

    private Pair<Collection<PendingOperation>, Collection<PendingOperation>> splitNewslettersOnly(List<PendingOperation> operations) {
        return CollectionHelpers.partition(operations, new CollectionHelpers.ItemPredicate<PendingOperation>() {
            @Override
            public boolean test(PendingOperation item) {
                return item.isNewslettersOnly();
            }
        });
    }

    private Map<Long, List<String>> groupByFolderAndSender(Collection<PendingOperation> operations) {
        // The key is the folder id and the value is the sender, so each map entry lists the
        // senders for one folder.
        return CollectionHelpers.groupBy(operations, new CollectionHelpers.KeyValueMapper() {
            @Override
            public Object getValue(Object value) {
                return ((PendingOperation) value).getSender();
            }

            @Override
            public Object getKey(Object value) {
                return ((PendingOperation) value).getFolderId();
            }
        });
    }

    /**
     * Called for every finished move, successful or not. The clear step is queued only when
     * hasMoreCommands reports nothing left, so folders from later successful moves are included.
     */
    private <R> void onMoveCompleted(MoveAllMessageCommand command, R result) {
        if (CommandStatusHelper.statusOK(result)) {
            MoveAllMessageCommand.Params params = command.getParams();
            this.folderIds.add(params.getFolderIdFrom());
        }
        if (!hasMoreCommands()) {
            clearMovedFolders();
        }
    }

    /**
     * Queues one clear command per collected folder, keyed by the current login.
     */
    private void clearMovedFolders() {
        for (Long folderId : folderIds) {
            ClearPendingOperationDbCmd.Params params = new ClearPendingOperationDbCmd.Params(getLogin(), folderId);
            addCommand(new ClearPendingOperationDbCmd(getContext(), params));
        }
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        setResult(new CommandStatus.OK());
    }
}
