/*
 * Loads one message's full content through its "<folder id>:<uid>" id. The folder is opened
 * read-only and closed after every outcome. Headers and flags are copied into a
 * MailMessageContent. The part tree is built once and used twice: for the HTML and plain bodies,
 * and for the attachment list. Each listed attachment gets an id that LoadAttachCommand later
 * resolves.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the full content of one message: headers, body and the list of its attachments. The
 * result is OK with the content, NO_MSG when the folder no longer has the message.
 */
public class LoadMessageContentCommand extends ImapNetworkCommand<String> {

    public LoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext, messageId);
    }

    @Override
    CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException {
        ImapValuesConverter converter = new ImapValuesConverter();
        String messageId = getParams();
        Folder folder = session.getFolder(converter.getFolderId(messageId));
        folder.open(Folder.READ_ONLY);
        try {
            // The cast requires a UID-capable folder; a UID no longer present gives null.
            Message message = ((UIDFolder) folder).getMessageByUID(converter.getUid(messageId));
            if (message == null) {
                return new MailCommandStatus.NO_MSG(new CommandParams<>(messageId, getLogin()));
            }
            return new CommandStatus.OK<>(toContent(converter, messageId, message));
        } finally {
            folder.close(false);
        }
    }

    private MailMessageContent toContent(ImapValuesConverter converter, String messageId, Message message)
            throws MessagingException, IOException {
        MailMessageContent content = new MailMessageContent();
        content.setId(messageId);
        content.setAccount(getLogin());
        content.setFrom(converter.toString(message.getFrom()));
        // Both the short and the full sender get the same decoded string.
        content.setFromFull(converter.toString(message.getFrom()));
        content.setTo(converter.toString(message.getRecipients(Message.RecipientType.TO)));
        content.setCC(converter.toString(message.getRecipients(Message.RecipientType.CC)));
        content.setReplyTo(converter.toString(message.getReplyTo()));
        content.setSubject(message.getSubject());
        // Only the Date header is used; without it the full date stays unset.
        if (message.getSentDate() != null) {
            content.setFullDate(message.getSentDate().getTime());
        }
        content.setUnread(!message.isSet(Flags.Flag.SEEN));
        content.setFlagged(message.isSet(Flags.Flag.FLAGGED));
        content.setReplied(message.isSet(Flags.Flag.ANSWERED));

        MessagePartTree tree = new MessagePartTree(message);
        MessagePartTree.MessageBody body = tree.collectBodies();
        content.setBodyHTML(body.getFullBody());
        content.setBodyPlain(body.getPlainText());

        List<Attach> attaches = new ArrayList<>();
        boolean hasInline = false;
        for (MessagePartTree.MessagePart part : tree.getParts()) {
            // The same rule as the hasAttaches flag in ImapValuesConverter.toMailMessage, named or
            // marked as attachment, so the list entry's flag and this list agree.
            if (!part.hasFileName() && !part.isAttachment()) {
                continue;
            }
            Attach attach = new Attach();
            // "<message id>/<index path>": unique per account, and LoadAttachCommand finds the part by it
            attach.setId(messageId + "/" + TextUtils.join(":", part.getIndexPath()));
            attach.setAccount(getLogin());
            attach.setFullName(part.getFileName());
            // getSize gives -1 when the size is unknown; that becomes 0.
            attach.setFileSizeInBytes(Math.max(part.getSize(), 0));
            // Keeps only the lower-cased base type, e.g. "Image/PNG; name=a.png" becomes
            // "image/png"; Locale.ROOT keeps the lower-casing the same in every device locale.
            attach.setContentType(new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.ROOT));
            attach.setMessageContent(content);
            // The content id lets the HTML body refer to this part.
            if (part.hasContentId()) {
                attach.setCid(part.getContentId());
            }
            attach.setDisposition(part.isInline() ? Attach.Disposition.INLINE : Attach.Disposition.ATTACHMENT);
            // Becomes true once any listed part is inline.
            hasInline |= part.isInline();
            attaches.add(attach);
        }
        content.setAttachList(attaches);
        content.setHasInline(hasInline);
        return content;
    }
}
