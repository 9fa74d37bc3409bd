/*
 * Base for request factories that apply one operation to many items. It splits the items into
 * chunks of at most 100 and queues one subclass-built command per chunk. Its status callback
 * removes all queued commands when a command fails for any reason other than NO_AUTH, BAD_SESSION
 * or an ERROR_WITH_STATUS_CODE of 400. Subclasses supply only createChunkCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MassOperationCmd", logLevel = Level.V)
public abstract class MassOperationCommand<CHUNK_ITEM, T extends Command<?, ? extends CommandStatus<?>>> extends CommandRequestFactory {

    private static final Log log = Log.getLog(MassOperationCommand.class);

    protected MassOperationCommand(Context context, MailboxContext mailboxContext, boolean doRefresh) {
        super(context, mailboxContext, doRefresh);
        log.d("mails count = 0");
    }

    /**
     * More than 100 items are split; 1 to 100 items go into one command; an empty array queues
     * nothing.
     */
    protected void executeInChunks(CHUNK_ITEM[] itemsToMove) {
        if(isLargeBatch(itemsToMove)) {
            List<CHUNK_ITEM[]> listOfTrashItems = splitIntoChunks(itemsToMove);
            log.d(listOfTrashItems.size() + " commands '" + this + "' will be executed sequentially");
            for (CHUNK_ITEM[] trashItemsPart : listOfTrashItems) {
                addChunkCommand(trashItemsPart);
            }
        } else if (itemsToMove.length > 0){
            addChunkCommand(itemsToMove);
        }
    }

    protected void addChunkCommand(CHUNK_ITEM... deleteArr) {
        Command<?, ? extends CommandStatus<?>> cmdExecMails = createChunkCommand(deleteArr);
        addCommand(cmdExecMails);
    }

    private boolean isLargeBatch(CHUNK_ITEM[] deleteArr) {
        int maxBatchSize = 100;
        return deleteArr.length > maxBatchSize;
    }

    private List<CHUNK_ITEM[]> splitIntoChunks(CHUNK_ITEM[] itemsToMove) {
        int maxBatchSize = 100;
        // Ceiling division: 250 items give 2 + 1 = 3 chunks, and 200 give exactly 2.
        int numberOfChunks = itemsToMove.length / maxBatchSize + (itemsToMove.length % maxBatchSize == 0 ? 0 : 1);
        List<CHUNK_ITEM[]> parts = new ArrayList<>(numberOfChunks);
        // Every chunk except the last is full; for 250 items these are [0,100) and [100,200).
        for (int i = 0; i < numberOfChunks - 1; i++) {
            parts.add(copyChunk(itemsToMove, i * maxBatchSize, (i + 1) * maxBatchSize));
        }
        // The last chunk takes the rest, [200,250) here; for an exact multiple such as 200 it is
        // the full [100,200).
        parts.add(copyChunk(itemsToMove, (numberOfChunks - 1) * maxBatchSize, itemsToMove.length));
        return parts;
    }

    private CHUNK_ITEM[] copyChunk(CHUNK_ITEM[] itemsToMove, int start, int end) {
        return Arrays.copyOfRange(itemsToMove, start, end);
    }

    @Override
    public StatusCallback getStatusCallback() {
        return new StatusCallback() {
            @Override
            public void onCommandStatus(CommandStatus<?> status, CommandRequestFactory requestFactory) {
                // A NO_AUTH, BAD_SESSION or 400 failure leaves the queue as it is; any other
                // non-OK status removes every queued command, so no later chunk runs.
                if (isMainCommandFailed(status)
                        && ! isAuthFailure(status)
                        && ! isOperationError(status)) {
                    log.d("mainCommand Fail. noAuth:" + isAuthFailure(status) + " mainOpfail:" + isMainCommandFailed(status) + " operError:" + isOperationError(status));
                    requestFactory.removeAllCommands();
                }
            }

            private boolean isMainCommandFailed(CommandStatus<?> status) {
                return !CommandStatusHelper.statusOK(status);
            }

            private boolean isOperationError(CommandStatus<?> status) {
                return status instanceof CommandStatus.ERROR_WITH_STATUS_CODE
                        && ((CommandStatus.ERROR_WITH_STATUS_CODE) status).getData().intValue() == 400;
            }

            private boolean isAuthFailure(CommandStatus<?> status) {
                return status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION;
            }
        };
    }

    protected abstract T createChunkCommand(CHUNK_ITEM... deleteArr);
}
