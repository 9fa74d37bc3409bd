/*
 * Marks messages with a flag by running a database flag update inside a command group and turning
 * its database response into the group's command status. One constructor builds the
 * UpdateMailMessageFlag from an operation and message ids; the other runs a ready-made
 * SetMessagesFlagCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.EmptyTableCollection;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageFlag;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkMessagesFlagCommand extends CommandRequestFactory {

    public MarkMessagesFlagCommand(Context context, MailboxContext accessor, MarkOperation flag, String[] ids) {
        super(context, accessor);
        addCommand(new UpdateMailMessageFlag(context, new UpdateMailMessageFlag.Params(getMailboxContext(), flag, ids)));
    }

    public MarkMessagesFlagCommand(Context context, MailboxContext accessor, SetMessagesFlagCommand command) {
        super(context, accessor);
        addCommand(command);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors nonCodeExecutors) {
        T result = super.onExecuteCommand(command, nonCodeExecutors);
        // Only database responses are rewritten here; any other child result is returned
        // unchanged.
        if(result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse response = AsyncDbHandler.CommonResponse.class.cast(result);
            if(!response.isFailed()) {
                TableCollection undoHolder = response.getUndoHolder();
                if(undoHolder == null) {
                    // A successful response always ends up with a non-null undo collection in its
                    // OK status, an empty one when the database returned none.
                    undoHolder = new EmptyTableCollection(getContext());
                }
                result = (T) new CommandStatus.OK<>(undoHolder);
                // The converted status is stored as this command's own result as well as returned,
                // so observers of the group see the status rather than the raw response.
                setResult((CommandStatus) result);
            } else {
                result = (T) new CommandStatus.ERROR(response.getError());
                setResult((CommandStatus) result);
            }
        }
        return result;
    }

}
