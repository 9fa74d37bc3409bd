package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Also sends the account's login as "email", which the server checks against the session.
 */
public class ServerCommandEmailParams extends ServerCommandParams {

    @Param(httpMethod = HttpMethod.GET, paramName = "email", useGetter = true, getter = "getEmail")
    private final String mEmail = null;

    public ServerCommandEmailParams(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    public String getEmail() {
        return getMailboxContext().getProfile().getLogin();
    }
}
