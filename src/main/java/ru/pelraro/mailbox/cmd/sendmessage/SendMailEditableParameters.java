/*
 * Adds setters for the fields of SendMailParameters other than the attachments, which the base
 * class sets itself, so a sender can fill a parameters object after building it; each subclass
 * adds the fields of one kind of send. The setters only store values, with no checks.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Send parameters a transport fills from a queued letter; each subclass is one kind of send.
 */
public abstract class SendMailEditableParameters extends SendMailParameters {

    public SendMailEditableParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    public void setTo(String to) {
        mTo = to;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setMessageBodyPlain(String messageBodyPlain) {
        mMessageBodyPlain = messageBodyPlain;
    }

    public void setMessageBodyHtml(String messageBodyHtml) {
        mMessageBodyHtml = messageBodyHtml;
    }

    /**
     * Subclass fields such as reply, forward, id and draft_id read this value through
     * getSendingModeMessageId, so it has to be set before the request is built.
     */
    public void setSendingModeMessageId(String sendingModeMessageId) {
        mSendingModeMessageId = sendingModeMessageId;
    }

    public void setBundleMessageId(String bundleMessageId) {
        mBundleMessageId = bundleMessageId;
    }

    /**
     * The login; it has no form annotation in SendMailParameters, so it travels outside the posted
     * form.
     */
    public void setAccount(String account) {
        mAccount = account;
    }

    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    /**
     * Carried alongside the form rather than posted, like the progress listener below.
     */
    public void setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
        mAttachmentsEditor = attachmentsEditor;
    }

    public void setProgressListener(ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
        mProgressListener = progressListener;
    }
}
