package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.UserProfileRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server for the user's profile with the session the account has, without renewing a
 * lost one: a lost session just ends the command with its status. OK holds the profile.
 */
public class RefreshUserDataWithoutAuthCommand extends CommandRequestFactory {

    public RefreshUserDataWithoutAuthCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, false, UserProfileRequestCommand.class);
        addCommand(new UserProfileRequestCommand(context, new ServerCommandEmailParams(mailboxContext)));
    }
}
