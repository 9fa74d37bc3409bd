package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A redirect: the message is passed on as it is to the new recipients; it goes as "id".
 */
public class RedirectParams extends SendMailEditableParameters {

    @Param(httpMethod = HttpMethod.POST, paramName = "id", useGetter = true, getter = "getSendingModeMessageId")
    private final String mMessageId = null;

    public RedirectParams(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
