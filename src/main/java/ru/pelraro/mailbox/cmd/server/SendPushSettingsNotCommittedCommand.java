/*
 * Looks for profiles whose push-filter actions are unsynced and, if there are any, runs
 * SendPushSettingsCommand for them. The database lookup is queued first. onExecuteCommand takes
 * its result and queues the push command only when the profile list is not empty.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.database.GetProfileIfActionsUnsyncedCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SendPushSettingsNotCommittedCmd")
public class SendPushSettingsNotCommittedCommand extends CommandRequestFactory {

    public SendPushSettingsNotCommittedCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, SendPushSettingsCommand.class);
        addCommand(new GetProfileIfActionsUnsyncedCommand(context));
        // The result is set to OK up front, so this command reports OK even when no profile needs
        // its push settings sent.
        setResult(new CommandStatus.OK<>());
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        Object result = super.onExecuteCommand(command, executors);

        if (command instanceof GetProfileIfActionsUnsyncedCommand) {
            onUnsyncedProfiles((AsyncDbHandler.CommonResponse) result);
        }

        return (T) result;
    }

    private void onUnsyncedProfiles(AsyncDbHandler.CommonResponse<MailboxProfile, String> response) {
        final List<MailboxProfile> profiles = response.getList();

        // isNotEmpty is false for both a null and an empty list, so in either case no push command
        // is queued and the chain ends here.
        if (CollectionUtils.isNotEmpty(profiles)) {
            addCommand(new SendPushSettingsCommand(getContext(), getMailboxContext(), profiles));
        }
    }

}
