package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerCommandParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A letter as the send request posts it: addressing, subject and bodies in the form, plus what the
 * send needs besides the form (the account, the attachments and who hears the upload progress).
 * Subclasses add the fields of their kind of send.
 */
public class SendMailParameters extends ServerCommandParams {

    @Param(httpMethod = HttpMethod.POST, paramName = "to")
    protected String mTo;

    @Param(httpMethod = HttpMethod.POST, paramName = "cc")
    protected String mCc;

    @Param(httpMethod = HttpMethod.POST, paramName = "bcc")
    protected String mBcc;

    @Param(httpMethod = HttpMethod.POST, paramName = "from")
    protected String mFrom;

    @Param(httpMethod = HttpMethod.POST, paramName = "subject")
    protected String mSubject;

    @Param(httpMethod = HttpMethod.POST, paramName = "body")
    protected String mMessageBodyPlain;

    @Param(httpMethod = HttpMethod.POST, paramName = "htmlmessage")
    protected String mMessageBodyHtml;

    /**
     * The attachments read by SendAttachmentsCommand, one form value each.
     */
    @Param(httpMethod = HttpMethod.POST, paramName = "attach", type = Param.Type.COLLECTION)
    protected String[] mAttachments;

    protected String mSendingModeMessageId;
    protected String mBundleMessageId;
    protected String mAccount;
    protected boolean mHasInlineAttaches;
    protected AttachmentsEditor mAttachmentsEditor;
    protected ProgressListener<SendAttachmentsCommand.Progress> mProgressListener;

    public SendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    public String getTo() {
        return mTo;
    }

    public String getCc() {
        return mCc;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    /**
     * The message this letter answers, forwards, redirects or replaces as a draft.
     */
    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public String getBundleMessageId() {
        return mBundleMessageId;
    }

    /**
     * The login the letter is sent from.
     */
    public String getAccount() {
        return mAccount;
    }

    public boolean isHasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    public ProgressListener<SendAttachmentsCommand.Progress> getProgressListener() {
        return mProgressListener;
    }

    /**
     * Set by SendAttachmentsCommand once the attachments are read.
     */
    public void setAttachments(String[] attachments) {
        mAttachments = attachments;
    }
}
