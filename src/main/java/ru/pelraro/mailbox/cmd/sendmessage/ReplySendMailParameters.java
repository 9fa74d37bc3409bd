/*
 * Parameters for sending a reply, adding a reply field to the common form.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A reply: the answered message goes as "reply".
 */
public class ReplySendMailParameters extends SendMailEditableParameters {

    /**
     * Read through the named getter getSendingModeMessageId; the field itself stays null.
     */
    @Param(httpMethod = HttpMethod.POST, paramName = "reply", useGetter = true, getter = "getSendingModeMessageId")
    private final String mReply = null;

    public ReplySendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
