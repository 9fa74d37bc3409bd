/*
 * Builds a MIME letter from the editable send parameters and then either sends it over SMTP or
 * appends it to the drafts folder, all inside the single network step that the constructor queues.
 * onExecute first waits out the delay, and an interrupt during that wait cancels the group before
 * any network work starts. buildMessage puts together the headers, a plain and optional HTML body,
 * the files on the device and the parts copied from the related message on the server; subclasses
 * add headers through prepare and finish their work through onSent. The related message is found
 * through the sending mode id, which carries both a folder id and a UID. linkToRelated,
 * updateRelated and updateByMessageId are the helpers subclasses use to link to or mark that
 * message.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.MessageIDTerm;
import javax.mail.util.ByteArrayDataSource;

import ru.pelraro.fragments.settings.SentMsgImapSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Sends a new letter over SMTP after the given delay and puts a copy into the sent folder when
 * the account's setting asks for it. Parameters of a draft kind save the letter into the drafts
 * folder instead. The subclasses add what replies, forwards and draft edits need. The result is
 * the status of the send.
 */
public class SendMessageCommand extends CommandGroup {

    private static final Log LOG = Log.getLog(SendMessageCommand.class);

    private final Context mContext;
    private final MailboxContext mMailboxContext;
    private final SendMailEditableParameters mParams;
    /**
     * Wait in milliseconds before sending, because it is passed to Thread.sleep; zero or a
     * negative value skips the wait.
     */
    private final long mDelay;

    public SendMessageCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        // The application context is kept so that holding it through the delay and the network
        // step does not keep a caller's activity alive.
        mContext = context.getApplicationContext();
        mMailboxContext = mailboxContext;
        mParams = params;
        mDelay = delay;
        // The only step queued here; super.onExecute runs it once the delay is over.
        addCommand(new SendStep());
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Any of the four draft kinds sends the letter to the drafts folder instead of SMTP, so a new
     * draft parameter class has to be listed here or its letter would be sent.
     */
    boolean isDraft() {
        return mParams instanceof DraftSendMailParameters || mParams instanceof DraftEditSendMailParameters
                || mParams instanceof DraftNewEditSendMailParameters || mParams instanceof DraftReplySendMailParameters;
    }

    /**
     * Hook for headers that tie the letter to another one.
     */
    void prepare(MimeMessage message, ImapSessionCacheController.ImapSession session) throws MessagingException {
    }

    /**
     * Hook run after the letter went out (or was saved as a draft).
     */
    void onSent(ImapSessionCacheController.ImapSession session) throws MessagingException {
    }

    /**
     * Ties the letter to the message named by the sending mode id (the answered or forwarded one):
     * References, and In-Reply-To for a reply. Nothing when that message is not on the server.
     */
    void linkToRelated(MimeMessage message, ImapSessionCacheController.ImapSession session, boolean inReplyTo)
            throws MessagingException {
        // Null when the sending mode id is not a valid server id, for example for a brand-new
        // letter, and then no headers are added.
        Folder folder = getRelatedFolder(session);
        if (folder == null) {
            return;
        }
        // Read-only is enough because only headers are read; the finally block closes the folder
        // without expunging.
        folder.open(Folder.READ_ONLY);
        try {
            Message related = getRelatedMessage(folder);
            // related is null when the UID is no longer in that folder, and the method then adds
            // nothing.
            String[] relatedId = related == null ? null : related.getHeader("Message-ID");
            if (relatedId == null || relatedId.length == 0) {
                return;
            }
            String[] references = related.getHeader("References");
            // Only the first header value is used, and the related Message-ID is appended to the
            // chain. If the related message has References "<a@x>" and Message-ID "<b@x>", the
            // result is "<a@x> <b@x>"; if it has no References, the result is just "<b@x>".
            message.setHeader("References", (references != null && references.length > 0 ? references[0] + " " : "") + relatedId[0]);
            if (inReplyTo) {
                message.setHeader("In-Reply-To", relatedId[0]);
            }
        } finally {
            folder.close(false);
        }
    }

    /**
     * Sets flags on the related message, or removes it for good when flags is null.
     */
    void updateRelated(ImapSessionCacheController.ImapSession session, Flags flags) throws MessagingException {
        Folder folder = getRelatedFolder(session);
        if (folder == null) {
            return;
        }
        // Read-write because the flags of the related message are changed.
        folder.open(Folder.READ_WRITE);
        try {
            Message related = getRelatedMessage(folder);
            if (related != null) {
                // With null flags the message is marked DELETED so it can be removed when the
                // folder closes.
                related.setFlags(flags != null ? flags : new Flags(Flags.Flag.DELETED), true);
            }
        } finally {
            // The folder is expunged only in the null case, which removes the deleted message for
            // good; when explicit flags are given, nothing is expunged.
            folder.close(flags == null);
        }
    }

    /**
     * Sets flags on the messages of the given Message-ID, in whichever folders of the account hold them.
     */
    void updateByMessageId(ImapSessionCacheController.ImapSession session, String messageId, Flags flags) throws MessagingException {
        // list("*") walks folders at every depth, and the type check skips folders that only hold
        // subfolders and cannot be opened for messages.
        for (Folder folder : session.getStore().getDefaultFolder().list("*")) {
            if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                folder.open(Folder.READ_WRITE);
                try {
                    // Every match of the Message-ID in this folder gets the flags. Closing with
                    // false means a DELETED flag set here is not expunged here.
                    folder.setFlags(folder.search(new MessageIDTerm(messageId)), flags, true);
                } finally {
                    folder.close(false);
                }
            }
        }
    }

    private Message getRelatedMessage(Folder folder) throws MessagingException {
        // The UID comes from the sending mode id, and the cast assumes an IMAP folder that
        // supports UIDs.
        return ((UIDFolder) folder).getMessageByUID(new ImapValuesConverter().getUid(mParams.getSendingModeMessageId()));
    }

    private Folder getRelatedFolder(ImapSessionCacheController.ImapSession session) throws MessagingException {
        String id = mParams.getSendingModeMessageId();
        ImapValuesConverter converter = new ImapValuesConverter();
        return converter.isValid(id) ? session.getFolder(converter.getFolderId(id)) : null;
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        // The sleep blocks the executing thread before any server connection is made.
        if (mDelay > 0) {
            try {
                Thread.sleep(mDelay);
            } catch (InterruptedException e) {
                LOG.d("Send delay interrupted");
                // The interrupt flag is restored and the group is cancelled, so the send step
                // never runs and the result set so far is returned.
                Thread.currentThread().interrupt();
                cancel();
                return getResult();
            }
        }
        return super.onExecute(executors);
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // Each step's result becomes the group result, so the last step's status, here the send
        // step's, is what the command returns.
        setResult(result);
        return result;
    }

    MimeMessage buildMessage(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException {
        MimeMessage message = new MimeMessage(session.getMailSession());
        // When no sender is given, the account login is used as From.
        String from = TextUtils.isEmpty(mParams.getFrom()) ? session.getLogin() : mParams.getFrom();
        message.setFrom(new InternetAddress(from));
        setRecipients(message, Message.RecipientType.TO, mParams.getTo());
        setRecipients(message, Message.RecipientType.CC, mParams.getCc());
        setRecipients(message, Message.RecipientType.BCC, mParams.getBcc());
        message.setSubject(mParams.getSubject(), "UTF-8");
        message.setSentDate(new java.util.Date());

        // Plain text goes first and HTML second, because mail readers show the last alternative
        // they support.
        MimeMultipart body = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        // A null plain body becomes an empty string, so the alternative always has at least one
        // part.
        plain.setText(mParams.getMessageBodyPlain() == null ? "" : mParams.getMessageBodyPlain(), "UTF-8");
        body.addBodyPart(plain);
        if (!TextUtils.isEmpty(mParams.getMessageBodyHtml())) {
            MimeBodyPart html = new MimeBodyPart();
            html.setText(mParams.getMessageBodyHtml(), "UTF-8", "html");
            body.addBodyPart(html);
        }
        MimeMultipart mixed = new MimeMultipart("mixed");
        // Ids of attachments that exist only on the server; their data is copied from the related
        // message later.
        List<String> onServer = new ArrayList<>();
        if (mParams.getAttachmentsEditor() != null) {
            for (MailAttacheEntry entry : mParams.getAttachmentsEditor().getEntries()) {
                if (entry.isLocal()) {
                    // Files on the device are read fully into memory now, before anything is sent.
                    mixed.addBodyPart(createAttachmentPart(entry));
                } else {
                    onServer.add(entry.getId());
                }
            }
        }
        takeFromRelated(session, message, mixed, onServer);
        // With no attachments the alternative body is the whole content. Otherwise it is wrapped
        // and inserted at index 0, so the body comes before the files.
        if (mixed.getCount() == 0) {
            message.setContent(body);
        } else {
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(body);
            mixed.addBodyPart(bodyPart, 0);
            message.setContent(mixed);
        }
        // prepare runs after the content is set and before saveChanges, so the headers a subclass
        // adds are in place when saveChanges updates the message headers.
        prepare(message, session);
        message.saveChanges();
        return message;
    }

    /**
     * Takes from the related message what the server already holds: the files named by id (a
     * draft's, "<message id>/<part path>"), all its files for a forward, and for a draft its link to
     * the letter it answers or forwards.
     */
    private void takeFromRelated(ImapSessionCacheController.ImapSession session, MimeMessage message, MimeMultipart mixed,
                                 List<String> onServer) throws MessagingException, IOException {
        Folder folder = getRelatedFolder(session);
        if (folder == null) {
            return;
        }
        // A forward, and DraftNewEditSendMailParameters, copy every file part of the related
        // message, not only those named by id.
        boolean forward = mParams instanceof ForwardSendMailParameters || mParams instanceof DraftNewEditSendMailParameters;
        folder.open(Folder.READ_ONLY);
        try {
            Message related = getRelatedMessage(folder);
            if (related == null) {
                return;
            }
            for (MessagePartTree.MessagePart part : new MessagePartTree(related).getParts()) {
                // The key is the sending mode id, then "/", then the part's index path joined with
                // ":"; for the path 1, 2 the suffix is "/1:2". Because && binds tighter than ||, a
                // part is copied if it is named by id, or if this is a forward and the part has a
                // file name or is an attachment.
                if (onServer.contains(mParams.getSendingModeMessageId() + "/" + TextUtils.join(":", part.getIndexPath()))
                        || forward && (part.hasFileName() || part.isAttachment())) {
                    MimeBodyPart copy = new MimeBodyPart();
                    // ByteArrayDataSource reads the whole stream into memory right away, which is
                    // needed because the folder is closed in finally before the letter is sent.
                    copy.setDataHandler(new DataHandler(new ByteArrayDataSource(part.getInputStream(),
                            part.getContentType())));
                    copy.setFileName(part.getFileName());
                    // The copy keeps the source part's choice of inline or attachment.
                    copy.setDisposition(part.isInline() ? MimeBodyPart.INLINE : MimeBodyPart.ATTACHMENT);
                    mixed.addBodyPart(copy);
                }
            }
            // Only when the related message is itself a draft are its In-Reply-To and References
            // taken over, so an edited reply or forward draft stays linked to its original.
            if (new ImapValuesConverter().getFolderId(mParams.getSendingModeMessageId()) == ImapSessionCacheController.DRAFTS_ID) {
                for (String header : new String[]{"In-Reply-To", "References"}) {
                    String[] value = related.getHeader(header);
                    if (value != null && value.length > 0) {
                        message.setHeader(header, value[0]);
                    }
                }
            }
        } finally {
            folder.close(false);
        }
    }

    private MimeBodyPart createAttachmentPart(MailAttacheEntry entry) throws MessagingException, IOException {
        MimeBodyPart part = new MimeBodyPart();
        // A missing content type falls back to a generic binary type.
        String type = TextUtils.isEmpty(entry.getContentType()) ? "application/octet-stream" : entry.getContentType();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(read(entry), type)));
        part.setFileName(entry.getFullName());
        // A cid becomes a Content-ID in angle brackets and makes the part inline, so the HTML body
        // can refer to it; without a cid the file is a plain attachment.
        if (!TextUtils.isEmpty(entry.getCid())) {
            part.setContentID("<" + entry.getCid() + ">");
            part.setDisposition(MimeBodyPart.INLINE);
        } else {
            part.setDisposition(MimeBodyPart.ATTACHMENT);
        }
        return part;
    }

    private byte[] read(MailAttacheEntry entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This may block until the entry's data is available, and the whole file ends up in
        // memory.
        InputStream in = entry.getInputStreamBlocking(mContext);
        try {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
        return out.toByteArray();
    }

    private static void setRecipients(MimeMessage message, Message.RecipientType type, String addresses) throws MessagingException {
        if (!TextUtils.isEmpty(addresses)) {
            // A comma-separated list is parsed in non-strict mode; empty or null strings leave
            // that recipient type unset.
            message.setRecipients(type, InternetAddress.parse(addresses, false));
        }
    }

    private void send(ImapSessionCacheController.ImapSession session, MimeMessage message) throws MessagingException {
        ImapServerInfo smtp = session.getProvider().getSmtpServer();
        // Without an SMTP server the step fails with a MessagingException before anything is sent.
        if (smtp == null) {
            throw new MessagingException("no SMTP server for " + session.getLogin());
        }
        // The wrapper is what goes over the wire, so a listener added to it follows the send
        // progress.
        ProgressMimeMessage progressMessage = new ProgressMimeMessage(message);
        if (mParams.getProgressListener() != null) {
            progressMessage.addObserver(mParams.getProgressListener());
        }
        // The smtps protocol is used when the server needs SSL, and plain smtp otherwise.
        javax.mail.Transport transport = session.getMailSession().getTransport(smtp.isUsingSsl() ? "smtps" : "smtp");
        transport.connect(smtp.getHost(), smtp.getPort(), session.getLogin(), session.getPassword());
        try {
            // Recipients are read from the built message and include To, Cc and Bcc.
            transport.sendMessage(progressMessage, message.getAllRecipients());
        } finally {
            // The transport is closed whether or not the send succeeds.
            transport.close();
        }
    }

    private static void append(ImapSessionCacheController.ImapSession session, long folderId, MimeMessage message,
                               Flags.Flag... flags) throws MessagingException {
        // Flags are set on the message before the append, so the server stores the message with
        // them.
        for (Flags.Flag flag : flags) {
            message.setFlag(flag, true);
        }
        session.getFolder(folderId).appendMessages(new Message[]{message});
    }

    /**
     * The network part: builds the letter, then sends or saves it.
     */
    private class SendStep extends ImapNetworkCommand<SendMailParameters> {

        SendStep() {
            super(mContext, mMailboxContext, mParams);
        }

        @Override
        CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException {
            MimeMessage message = buildMessage(session);
            if (isDraft()) {
                // A draft is stored as DRAFT and SEEN and is never handed to SMTP.
                append(session, ImapSessionCacheController.DRAFTS_ID, message, Flags.Flag.DRAFT, Flags.Flag.SEEN);
            } else {
                send(session, message);
                // The sent copy is saved only after send returned, because a failed send throws
                // and skips it; the setting is kept per login.
                if (SentMsgImapSettingsActivity.isSaveSentEnabled(mContext, session.getLogin())) {
                    append(session, ImapSessionCacheController.SENT_ID, new BaseMimeMessage(message), Flags.Flag.SEEN);
                }
            }
            // onSent runs for both drafts and sent letters, and only when everything before it
            // succeeded.
            onSent(session);
            // Any MessagingException or IOException thrown above leaves the step without this OK
            // status.
            return new CommandStatus.OK<>();
        }
    }
}
