package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs a change of the user's settings on the server within the account's authorisation: a
 * lost session is refreshed and reported like for any other request. The result is the status
 * of the edit.
 */
public class AuthorizedUserEditCommand extends CommandRequestFactory {

    public AuthorizedUserEditCommand(Context context, MailboxContext mailboxContext, UserEditCommand editCommand) {
        super(context, mailboxContext, UserEditCommand.class);
        addCommand(editCommand);
    }
}
