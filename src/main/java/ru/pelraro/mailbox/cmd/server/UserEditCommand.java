package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Changes the account's user data on the server (name, privacy choices): the params say which
 * fields. The result is true once the server took the change.
 */
@ApiPath(value = {"api", "v1", "user", "edit"})
@LogConfig(logLevel = Level.D, logTag = "UserEdit")
public class UserEditCommand extends ServerCommand<UserEditCommand.Params, Boolean> {

    public UserEditCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        // the answer is the user data as it is now; a readable body is enough
        getBody(response);
        return Boolean.TRUE;
    }

    /**
     * Params of a user edit: each subclass adds the fields it changes.
     */
    public static class Params extends ServerCommandParams {

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
