/*
 * Parameters for saving a new letter as a draft: only savedraft=1 is added to the common form
 * fields.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A new letter saved as a draft.
 */
public class DraftSendMailParameters extends SendMailEditableParameters {

    @Param(httpMethod = HttpMethod.POST, paramName = "savedraft")
    private final String mSaveDraft = "1";

    public DraftSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
