/*
 * Command group that, at construction, adds a single command updating the session from the given
 * mailbox profile.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.UpdateSessionWithProfileCmd;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UpdateSessionCommandGroup extends CommandGroup {

	public UpdateSessionCommandGroup(Context context, MailboxProfile profile) {
		addCommand(new UpdateSessionWithProfileCmd(context, profile));
	}
}
