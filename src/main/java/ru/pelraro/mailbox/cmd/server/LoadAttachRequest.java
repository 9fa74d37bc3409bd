/*
 * Runs as a legacy session command, but builds its URL from the attachment's link and treats the
 * answer as binary, so the text status check is skipped. The body stream goes straight into a
 * FileReceiver, which writes the file and tells its observers about progress. Cancelling aborts
 * the receiver, and a result is produced only when the receiver ends up holding a file.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.FileReceiver;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Downloads one attachment by its download link, with the account's session, into the
 * attachment's prefetch file, telling the listener how far it got. The result is that file. An
 * attachment without a link ends as ERROR_ATTACH_NOT_FOUND before anything is sent.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadAttachRequest")
public class LoadAttachRequest extends LegacyServerCommand<LoadAttachRequest.Params, FileTransferContract.LoadedFile> {

    private final FileReceiver mReceiver;

    public LoadAttachRequest(Context context, Params params, ProgressListener<FileTransferContract.Progress> listener) {
        super(context, params);
        // The params double as the transfer request the receiver works from. A null listener
        // leaves the receiver without observers.
        mReceiver = new FileReceiver(context, params.getMailboxContext(), params);
        if (listener != null) {
            mReceiver.addObserver(listener);
        }
    }

    @Override
    protected CommandStatus<?> onExecute(ru.pelraro.mailbox.cmd.CommandExecutors executors) {
        // Checked before super.onExecute, so no request is built for an attachment whose link is
        // null or empty.
        if (TextUtils.isEmpty(getParams().getAttach().getDownloadLink())) {
            return new MailCommandStatus.ERROR_ATTACH_NOT_FOUND<>(getParams().getAttach().getId());
        }
        return super.onExecute(executors);
    }

    /**
     * The download link with the query this request built; a link without a host is taken as a
     * path on the mail host.
     */
    @NonNull
    @Override
    protected Uri onPrepareUrl(Uri.Builder docBuilder) throws NetworkCommand.BadSessionException {
        Uri built = docBuilder.build();
        Uri link = Uri.parse(getParams().getAttach().getDownloadLink());
        if (!link.isAbsolute()) {
            // A relative link is appended to the built path without re-encoding and keeps the
            // built query. For example, link "att/5" on a URL with ?token=t gives
            // .../att/5?token=t.
            return built.buildUpon().appendEncodedPath(link.toString()).build();
        }
        Uri.Builder result = link.buildUpon();
        // An absolute link keeps its own host, path and query. Each query name of the built URL is
        // added once, with its first value only.
        for (String name : built.getQueryParameterNames()) {
            result.appendQueryParameter(name, built.getQueryParameter(name));
        }
        return result.build();
    }

    @Override
    protected boolean isStringResponse() {
        // Returning false makes ConnectionFactoryImpl take any HTTP 200 as ok without looking for
        // a status in the body.
        return false;
    }

    @Override
    protected byte[] getResponseData(InputStream inputStream) throws IOException {
        mReceiver.receive(inputStream);
        // The receiver takes all the data, and the empty array keeps the body out of memory.
        return new byte[0];
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mReceiver.abort();
    }

    @Override
    protected FileTransferContract.LoadedFile onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        // An ok answer is not enough: if the receiver holds no file, the command fails with a
        // message naming the attachment id.
        if (!mReceiver.hasFile()) {
            throw new PostExecuteException("attach " + getParams().getAttach().getId() + " not received");
        }
        return new FileTransferContract.LoadedFile(mReceiver.getFile());
    }

    public static class Params extends ServerCommandParams implements FileTransferContract.Request {

        private final String mFrom;
        private final String mMsgId;
        private final AttachInformation mAttach;

        public Params(MailboxContext mailboxContext, String from, String msgId, AttachInformation attach) {
            super(mailboxContext);
            mFrom = from;
            mMsgId = msgId;
            mAttach = attach;
        }

        @Override
        public String getMsgId() {
            return mMsgId;
        }

        @Override
        public String getFrom() {
            return mFrom;
        }

        @Override
        public AttachInformation getAttach() {
            return mAttach;
        }

        @Override
        public boolean equals(Object o) {
            // The sender is ignored, so params for the same message and attachment id are equal.
            // The attachment must not be null, since its id is read here.
            return super.equals(o) && java.util.Objects.equals(mMsgId, ((Params) o).mMsgId)
                    && java.util.Objects.equals(mAttach.getId(), ((Params) o).mAttach.getId());
        }

        @Override
        public int hashCode() {
            // Only the message id is hashed, and equal params always share it.
            return 31 * super.hashCode() + java.util.Objects.hashCode(mMsgId);
        }
    }
}
