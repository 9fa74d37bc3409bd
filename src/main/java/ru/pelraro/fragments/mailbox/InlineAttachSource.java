/*
 * Supplies a message's attachments to the attaches controller, limited to those with inline
 * disposition, by asking the message content on each call.
 */
package ru.pelraro.fragments.mailbox;

import java.util.Collection;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

public class InlineAttachSource implements AttachesController.AttachProvider {

    private MailMessageContent content;

    public InlineAttachSource(MailMessageContent content) {
        this.content = content;
    }

    @Override
    public Collection<Attach> getAttaches() {
        return content.getAttachList(Attach.Disposition.INLINE);
    }
}
