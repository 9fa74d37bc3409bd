/*
 * Moves messages by running MoveMessage commands through CommandRequestFactory. When the target
 * folder is -1, it first queues a move of the same ids to folder 500002 and then the requested
 * move, otherwise just the requested move. Each executed command's result is stored as this
 * command's result. It also exposes a copy of the ids being moved.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.MessageIdsProvider;

public class MoveMessagesCommand extends CommandRequestFactory implements MessageIdsProvider {
    private final MoveMessage.Params params;

    public MoveMessagesCommand(Context context, MoveMessage.Params params) {
        super(context, params.getMailboxContext());
        this.params = params;
        // Messages bound for folder -1 are first moved to folder 500002
        if (params.getFolderIdTo() == -1L) {
            addCommand(new MoveMessage(context, new MoveMessage.Params(params.getMailboxContext(), 500002L, params.getIdsToMove())));
        }
        addCommand(new MoveMessage(context, params));
    }


    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        Object result = super.onExecuteCommand(command, executors);
        // Every executed command overwrites the stored result, so after both moves the result is
        // that of the second move.
        setResult(result);
        return (T) result;
    }

    @Override
    public String[] getMessageIds() {
        // Returns a copy, so callers cannot change the ids array held in params.
        return Arrays.copyOf(params.mIdsToMove, params.mIdsToMove.length);
    }
}
