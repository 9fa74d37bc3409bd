/*
 * Downloads one attachment part over IMAP into a file. The constructor cuts the part path off the
 * attachment's id, so the rest, "<folder id>:<uid>", becomes the params that getMsgId and getFrom
 * report. load opens that folder read-only, finds the message by UID, walks its part tree for the
 * part whose index path matches, and streams that part into the FileReceiver. The folder is closed
 * on every way out, and cancelling also aborts the receiver.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

import ru.pelraro.mailbox.cmd.FileReceiver;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Downloads one attachment part of a message into the attachment's prefetch file, telling the
 * listener how far it got. The attachment's id names the message and the part's index path in it
 * ("<message id>/0:1"), whatever ids the caller's transport order hands in. The result is OK with the file.
 */
public class LoadAttachCommand extends ImapNetworkCommand<String> implements FileTransferContract.Request {

    private final String mPartId;
    private final Attach mAttach;
    private final FileReceiver mReceiver;

    public LoadAttachCommand(Context context, MailboxContext mailboxContext, String messageId, String partId, Attach attach,
                             ProgressListener<FileTransferContract.Progress> progressListener) {
        // For example, attach id "12:0000000345/0:1" gives params "12:0000000345". The id must
        // contain '/': with none, lastIndexOf gives -1 and substring throws.
        super(context, mailboxContext, attach.getId().substring(0, attach.getId().lastIndexOf('/')));
        // Keeps the whole attachment id; load uses only the text after its last '/'.
        mPartId = attach.getId();
        mAttach = attach;
        // The receiver is given this command as its FileTransferContract.Request.
        mReceiver = new FileReceiver(context, mailboxContext, this);
        // The listener is optional; with null, the download runs without progress reports.
        if (progressListener != null) {
            mReceiver.addObserver(progressListener);
        }
    }

    @Override
    public String getMsgId() {
        return getParams();
    }

    @Override
    public String getFrom() {
        // The folder id as decimal text, e.g. "12" from "12:0000000345"; a negative id keeps its
        // minus sign.
        return String.valueOf(new ImapValuesConverter().getFolderId(getParams()));
    }

    @Override
    public AttachInformation getAttach() {
        return mAttach;
    }

    @Override
    CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException {
        ImapValuesConverter converter = new ImapValuesConverter();
        Folder folder = session.getFolder(converter.getFolderId(getParams()));
        folder.open(Folder.READ_ONLY);
        try {
            // The cast requires the folder to support UIDs; getMessageByUID gives null when no
            // message has that UID.
            Message message = ((UIDFolder) folder).getMessageByUID(converter.getUid(getParams()));
            if (message == null) {
                return new MailCommandStatus.NO_MSG(new CommandParams<>(getParams(), getLogin()));
            }
            // For "12:0000000345/0:1" this is "0:1".
            String path = mPartId.substring(mPartId.lastIndexOf('/') + 1);
            for (MessagePartTree.MessagePart part : new MessagePartTree(message).getParts()) {
                // Matches the form LoadMessageContentCommand writes into attachment ids, index
                // path joined with ':'.
                if (path.equals(TextUtils.join(":", part.getIndexPath()))) {
                    mReceiver.receive(part.getInputStream());
                    // OK only when the receiver ended up with a file; otherwise a plain ERROR.
                    return mReceiver.hasFile() ? new CommandStatus.OK<>(new FileTransferContract.LoadedFile(mReceiver.getFile()))
                            : new CommandStatus.ERROR<>();
                }
            }
            // The message exists but no part has that index path.
            return new MailCommandStatus.ERROR_ATTACH_NOT_FOUND<>(mAttach.getId());
        } finally {
            // close(false) expunges nothing and runs after each return and each exception above.
            folder.close(false);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Stops a transfer already running, after the base class has handled the cancel.
        mReceiver.abort();
    }
}
