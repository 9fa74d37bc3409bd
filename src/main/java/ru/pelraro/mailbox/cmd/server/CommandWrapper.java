package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs one command inside a mailbox request group, so that a lost session is seen and handled as
 * for any request; the group's result is the command's.
 */
public class CommandWrapper<P, R> extends CommandRequestFactory {

    private final Command<P, R> mWrappedCommand;

    public CommandWrapper(Context context, MailboxContext mailboxContext, Command<P, R> command) {
        super(context, mailboxContext, command.getClass());
        mWrappedCommand = command;
        addCommand(command);
    }

    public Command<P, R> getWrappedCommand() {
        return mWrappedCommand;
    }
}
