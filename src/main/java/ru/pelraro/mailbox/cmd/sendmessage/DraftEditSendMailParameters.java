package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * An existing draft saved again: the new draft replaces the one named as "draft_id".
 */
public class DraftEditSendMailParameters extends SendMailEditableParameters {

    @Param(httpMethod = HttpMethod.POST, paramName = "savedraft")
    private final String mSaveDraft = "1";

    @Param(httpMethod = HttpMethod.POST, paramName = "draft_id", useGetter = true, getter = "getSendingModeMessageId")
    private final String mDraftId = null;

    public DraftEditSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
