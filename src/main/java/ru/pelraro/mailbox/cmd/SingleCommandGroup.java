package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class SingleCommandGroup extends MailboxCommandGroup {
	public SingleCommandGroup(Context context, MailboxContext mailbox, Command<?, ?> command) {
		// The group is keyed by the class of its only command.
		super(context, mailbox, false, command.getClass());
		addCommand(command);
	}
}
