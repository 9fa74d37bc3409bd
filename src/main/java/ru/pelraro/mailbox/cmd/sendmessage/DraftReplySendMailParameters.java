/*
 * Parameters for saving a reply as a draft: the form carries savedraft=1 and a reply field.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A reply saved as a draft, linked to the answered message.
 */
public class DraftReplySendMailParameters extends SendMailEditableParameters {

    @Param(httpMethod = HttpMethod.POST, paramName = "savedraft")
    private final String mSaveDraft = "1";

    /**
     * Read through the named getter getSendingModeMessageId; the field itself stays null.
     */
    @Param(httpMethod = HttpMethod.POST, paramName = "reply", useGetter = true, getter = "getSendingModeMessageId")
    private final String mReply = null;

    public DraftReplySendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
