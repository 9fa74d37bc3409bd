package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A new letter; one finished from a draft names the draft as "draft_id", which it replaces.
 */
public class SendMailParametersImpl extends SendMailEditableParameters {

    @Param(httpMethod = HttpMethod.POST, paramName = "draft_id", useGetter = true, getter = "getSendingModeMessageId")
    private final String mDraftId = null;

    public SendMailParametersImpl(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
