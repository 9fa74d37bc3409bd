/*
 * Parameters for sending a forward, adding a forward field to the common form.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A forward: the forwarded message goes as "forward".
 */
public class ForwardSendMailParameters extends SendMailEditableParameters {

    /**
     * Read through the named getter getSendingModeMessageId; the field itself stays null.
     */
    @Param(httpMethod = HttpMethod.POST, paramName = "forward", useGetter = true, getter = "getSendingModeMessageId")
    private final String mForward = null;

    public ForwardSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
