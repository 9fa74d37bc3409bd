/*
 * Uploads a new avatar from a file path by running a ChangeAvatarCommand, and reports upload
 * progress through the given listener. On an OK status it queues two follow-up commands: one
 * removes the cached avatar image for the profile's login, and the other is built from the
 * uploaded file path. On an ERROR status that carries a ChangeAvatarError, that error is kept for
 * callers to read through getError.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.MailboxContext;

public class ChangeAvatarFlowCommand extends CommandRequestFactory {

    /**
     * Stays null unless the upload fails with a ChangeAvatarError as its data. Any other failure
     * leaves it null.
     */
    private ChangeAvatarError error;

    public ChangeAvatarFlowCommand(Context context, MailboxContext mailboxContext, String filePath, ProgressListener<ChangeAvatarCommand.Progress> progressListener) {
        super(context, mailboxContext);
        ChangeAvatarCommand.Params params = new ChangeAvatarCommand.Params(mailboxContext, filePath);
        ChangeAvatarCommand changeAvatarCommand = new ChangeAvatarCommand(context, params, progressListener);
        addCommand(changeAvatarCommand);
    }

    public ChangeAvatarError getError() {
        return error;
    }


    private void setError(ChangeAvatarError error) {
        this.error = error;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executor) {
        T status = super.onExecuteCommand(command, executor);
        // A null status from the upload skips both branches, so no follow-up commands are queued
        // and no error is stored.
        if (command instanceof ChangeAvatarCommand && status != null) {
            if (CommandStatusHelper.statusOK(status)) {
                // reload the avatar image for this login after a successful change
                String login = this.getMailboxContext().getProfile().getLogin();
                addCommand(ru.pelraro.ImageLoaderRepository.from(getContext()).getImageRequest(login).createRemoveCommand(getContext()));
                addCommand(new ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmResult(((ChangeAvatarCommand) command).getParams().getFilePath()));
            } else if (status instanceof CommandStatus.ERROR) {
                CommandStatus.ERROR error = (CommandStatus.ERROR) status;
                Object data = error.getData();
                if (data instanceof ChangeAvatarError) {
                    setError((ChangeAvatarError) data);
                }
            }
        }
        return status;
    }
}
