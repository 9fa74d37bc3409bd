/*
 * Sends the meta threads flag to the server as a profile edit, and once the server reports
 * success, queues a local command that stores the same flag under the profile's login. If the
 * server edit fails, the local setting stays as it was, so the device does not claim a state the
 * server does not have.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Turns an account's meta threads on or off: first on the server, then, once the server took it,
 * in the local settings. The result is the server's answer.
 */
public class SetMetaThreadsCommand extends CommandRequestFactory {

    /**
     * The value is sent to the server and, after success, stored locally.
     */
    private final boolean mEnabled;

    public SetMetaThreadsCommand(Context context, MailboxContext mailboxContext, boolean enabled) {
        super(context, mailboxContext, UserEditCommand.class);
        mEnabled = enabled;
        addCommand(new UserEditCommand(context, new Params(mailboxContext, enabled)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // statusOK gates the local write, and only the edit request's result is checked.
        if (command instanceof UserEditCommand && CommandStatusHelper.statusOK(result)) {
            addCommand(new SyncLocalMetaThreadOptionCommand(getContext(),
                    new SyncLocalMetaThreadOptionCommand.Params(getMailboxContext().getProfile().getLogin(), mEnabled)));
        }
        return result;
    }

    static class Params extends UserEditCommand.Params {

        /**
         * Sent as the POST parameter "meta_threads".
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "meta_threads")
        private final boolean mEnabled;

        Params(MailboxContext mailboxContext, boolean enabled) {
            super(mailboxContext);
            mEnabled = enabled;
        }

        @Override
        public boolean equals(Object o) {
            // Two edits are equal only when the base parameters are equal and the flag matches;
            // hashCode combines the same two parts.
            return super.equals(o) && mEnabled == ((Params) o).mEnabled;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mEnabled ? 1 : 0);
        }
    }
}
