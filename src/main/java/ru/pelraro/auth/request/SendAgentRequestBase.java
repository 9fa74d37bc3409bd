package ru.pelraro.auth.request;

import android.content.Context;

/**
 * Runs one sign-in command with progress steps; the group's result is that command's result.
 */
public class SendAgentRequestBase<C extends AuthorizeRequestCommand> extends AuthProgressCommand {

    public SendAgentRequestBase(Context context, C command) {
        super(command);
    }
}
