/*
 * Logs into a folder through the transport's folder-login command and, when the login succeeds,
 * runs DropLastModifiedCommand for that folder and the current login. A failed login queues
 * nothing more. A drop that affects anything other than exactly one row replaces the group result
 * with ERROR.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.cmd.database.DropLastModifiedCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommandImpl;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommandLegacyImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderLoginAndDropCommand extends CommandRequestFactory {

    private final FolderLoginParams loginParams;

    public FolderLoginAndDropCommand(Context context, MailboxContext mailboxContext, FolderLoginParams loginParams) {
        super(context, mailboxContext, new Class[]{FolderLoginCommandImpl.class, FolderLoginCommandLegacyImpl.class});

        this.loginParams = loginParams;
        // The transport picks the concrete login command; both classes named in the super call are
        // matched in onExecuteCommand.
        addCommand(mailboxContext.getTransport().createFolderLoginCmd(context, mailboxContext, loginParams));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if ((command instanceof FolderLoginCommandLegacyImpl || command instanceof FolderLoginCommandImpl) && CommandStatusHelper.statusOK(result)) {
            CommandParams dropParams = new CommandParams<>(loginParams.getFolderId(), getMailboxContext().getProfile().getLogin());
            addCommand(new DropLastModifiedCommand(getContext(), dropParams));
        } else if (command instanceof DropLastModifiedCommand && result != null) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // A count of 0 or of more than 1 is treated as failure; a null result leaves the group
            // result unchanged.
            if (response.getCount() != 1) {
                setResult(new CommandStatus.ERROR<>());
            }
        }

        return result;
    }
}
