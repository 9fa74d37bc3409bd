/*
 * Asks the server for the account profile, and when that answer is OK, queues a second command
 * that stores the profile's meta threads flag locally under the account login. Both steps run in
 * order inside this request group.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.UserProfileRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reads an account's meta threads option from the server profile (api/v1/user) and writes it
 * into the local settings. The result is the server's answer.
 */
public class MetaThreadsCommand extends CommandRequestFactory {

    public MetaThreadsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, UserProfileRequestCommand.class);
        // This is the only step at start; the local step is added only after the profile request
        // has run.
        addCommand(new UserProfileRequestCommand(context, new ServerCommandEmailParams(mailboxContext)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // The local setting is written only when the profile request returned OK, so any other
        // answer leaves it unchanged.
        if (command instanceof UserProfileRequestCommand && result instanceof CommandStatus.OK) {
            UserProfileRequestCommand.UserProfileInfo info =
                    (UserProfileRequestCommand.UserProfileInfo) ((CommandStatus.OK<?>) result).getData();
            addCommand(new SyncLocalMetaThreadOptionCommand(getContext(),
                    new SyncLocalMetaThreadOptionCommand.Params(getLogin(), info.isMetaThreadsEnabled())));
        }
        // The server answer is passed on unchanged as this step's result.
        return result;
    }
}
