/*
 * Parameters for saving a forward as a draft: the form carries savedraft=1 and a forward field.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A forward saved as a draft, linked to the forwarded message.
 */
public class DraftNewEditSendMailParameters extends SendMailEditableParameters {

    @Param(httpMethod = HttpMethod.POST, paramName = "savedraft")
    private final String mSaveDraft = "1";

    /**
     * Read through the named getter getSendingModeMessageId; the field itself stays null.
     */
    @Param(httpMethod = HttpMethod.POST, paramName = "forward", useGetter = true, getter = "getSendingModeMessageId")
    private final String mForward = null;

    public DraftNewEditSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
