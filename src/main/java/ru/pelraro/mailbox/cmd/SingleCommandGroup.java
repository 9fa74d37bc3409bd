/*
 * A request factory built around a single command: it passes false and the command's class to the
 * base constructor, then adds the command.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class SingleCommandGroup extends CommandRequestFactory {
	public SingleCommandGroup(Context context, MailboxContext mailbox, Command<?, ?> command) {
		super(context, mailbox, false, command.getClass());
		addCommand(command);
	}
}
