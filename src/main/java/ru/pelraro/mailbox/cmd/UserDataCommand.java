package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.UserDataLoadCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reloads the account's user data (its verified phone) with the account's session; the load
 * stores it in the account's user data.
 */
public class UserDataCommand extends CommandRequestFactory {

    public UserDataCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, UserDataLoadCommand.class);
        addCommand(new UserDataLoadCommand(context, new ServerCommandEmailParams(mailboxContext)));
    }
}
