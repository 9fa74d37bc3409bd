package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Converts between the app's message ids and IMAP coordinates. A message id is
 * "<folder id>:<uid>": the app's folder id and the message's UID in that IMAP folder, in ten digits
 * (the largest UID's), so a folder's ids sort as text as its UIDs do.
 */
public class ImapValuesConverter {

    private static final Pattern MESSAGE_ID = Pattern.compile("-?\\d+:\\d+");

    public boolean isValid(String id) {
        return id != null && MESSAGE_ID.matcher(id).matches();
    }

    public String toMessageId(long folderId, long uid) {
        return folderId + ":" + String.format(Locale.US, "%010d", uid);
    }

    public long getFolderId(String messageId) {
        checkValid(messageId);
        return Long.parseLong(messageId.substring(0, messageId.indexOf(':')));
    }

    public long getUid(String messageId) {
        checkValid(messageId);
        return Long.parseLong(messageId.substring(messageId.indexOf(':') + 1));
    }

    private void checkValid(String messageId) {
        if (!isValid(messageId)) {
            throw new IllegalArgumentException("not an IMAP message id: " + messageId);
        }
    }

    /**
     * The list entry of an IMAP message: its envelope, flags and whether it has files (parts the
     * read screen lists as files: named or attachments).
     */
    public MailMessage toMailMessage(Message message, long folderId, long uid, String login) throws MessagingException, IOException {
        MailMessage mailMessage = new MailMessage();
        mailMessage.setId(toMessageId(folderId, uid));
        mailMessage.setFolderId(folderId);
        mailMessage.setAccountName(login);
        mailMessage.setFrom(toString(message.getFrom()));
        mailMessage.setTo(toString(message.getRecipients(Message.RecipientType.TO)));
        mailMessage.setSubject(message.getSubject());
        Date date = message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate();
        mailMessage.setDate(date);
        mailMessage.setUnread(!message.isSet(Flags.Flag.SEEN));
        mailMessage.setFlagged(message.isSet(Flags.Flag.FLAGGED));
        mailMessage.setReplied(message.isSet(Flags.Flag.ANSWERED));
        mailMessage.setForwarded(message.getFlags().contains("$Forwarded"));
        for (MessagePartTree.MessagePart part : new MessagePartTree(message).getParts()) {
            mailMessage.setHasAttaches(mailMessage.hasAttach() || part.hasFileName() || part.isAttachment());
        }
        return mailMessage;
    }

    /**
     * Addresses as one comma separated string, names decoded; null stays null.
     */
    public String toString(Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Address address : addresses) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(address instanceof InternetAddress ? ((InternetAddress) address).toUnicodeString() : address.toString());
        }
        return builder.toString();
    }
}
