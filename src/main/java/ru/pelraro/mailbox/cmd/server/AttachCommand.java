/*
 * Builds one transport load command per attachment up front, queues them all, and steps in as each
 * one runs. A prefetched attachment is copied without running its load, a downloaded file is
 * copied into the target folder, and any failure stores its status and clears the queue. mLoads
 * maps each queued command back to its attachment, mSaved gathers attachment id to file, and
 * mLoaded counts saved bytes for progress. When the queue ends with no status set,
 * onExecutionComplete turns mSaved into the OK result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.FileUtils;

/**
 * Saves attachments of one message into a folder: each is downloaded by the account's transport
 * (unless already prefetched) and copied there under its own name, "(n)" added when the name is
 * taken; with no folder (to view or share) the downloaded file itself is the result. The result
 * is a map from attachment id to saved file. The first failure ends the whole
 * save with its status; the listener hears the bytes saved after each attachment.
 */
public class AttachCommand extends CommandRequestFactory {

    private static final Log LOG = Log.getLog(AttachCommand.class);

    /**
     * Keyed by the command objects themselves, so onExecuteCommand can tell its own loads from
     * other commands and find the attachment each one fetches.
     */
    private final Map<Command<?, ?>, AttachInformation> mLoads = new HashMap<>();
    private final Map<String, File> mSaved = new HashMap<>();
    private final Collection<AttachInformation> mAttaches;
    private final String mFolderId;
    private final String mMessageId;
    private final File mDstDir;
    private final ProgressListener<AttachCommandParams> mListener;
    /**
     * Fixed at construction, while mLoaded grows by each attachment's size once its copy finishes.
     */
    private final long mTotal;
    private long mLoaded;

    public AttachCommand(Context context, MailboxContext mailboxContext, Collection<AttachInformation> attaches,
                         String folderId, String messageId, String dstDir, ProgressListener<AttachCommandParams> listener) {
        super(context, mailboxContext, AttachCommand.class);
        mAttaches = attaches;
        mFolderId = folderId;
        mMessageId = messageId;
        mDstDir = dstDir == null ? null : new File(dstDir);
        mListener = listener;
        mTotal = ru.pelraro.mailbox.content.Attach.calcTotalAttachesSize(attaches);
        for (AttachInformation attach : attaches) {
            // One load per attachment is built and queued now. A prefetched attachment still gets
            // a queued load, but onExecuteCommand skips running it.
            Command<?, ?> load = mailboxContext.getTransport().createLoadAttachCmd(context, mailboxContext,
                    folderId, messageId, attach, null);
            mLoads.put(load, attach);
            addCommand(load);
        }
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        AttachInformation attach = mLoads.get(command);
        String login = getMailboxContext().getProfile().getLogin();
        if (attach != null && AttachmentHelper.isAttachPrefetched(getContext(), login, mMessageId, mFolderId, attach)) {
            // Already on the device: no request, the prefetched file is copied.
            save(attach, AttachmentHelper.getAttachPrefetchedFile(getContext(), login, mMessageId, mFolderId, attach));
            return null;
        }
        // Runs the load. A command not found in mLoads, or any command after an earlier step has
        // set a status, gets its result passed back untouched.
        T result = super.onExecuteCommand(command, executors);
        if (attach == null || !(getResult() instanceof CommandStatus.NOT_EXECUTED)) {
            return result;
        }
        // Only an OK whose data is a LoadedFile counts as downloaded. Anything else, such as an OK
        // with other data, ends the save, and a result that is not a status at all becomes a plain
        // ERROR.
        if (CommandStatusHelper.statusOK(result)
                && ((CommandStatus.OK<?>) result).getData() instanceof FileTransferContract.LoadedFile) {
            save(attach, ((FileTransferContract.LoadedFile) ((CommandStatus.OK<?>) result).getData()).getFile());
        } else {
            setResult(result instanceof CommandStatus ? result : new CommandStatus.ERROR<>());
            removeAllCommands();
        }
        return result;
    }

    private void save(AttachInformation attach, File source) {
        // With no target folder, the downloaded or prefetched file itself is stored. Nothing is
        // copied and the listener is not called.
        if (mDstDir == null) {
            mSaved.put(attach.getId(), source);
            return;
        }
        try {
            FileUtils.ensureDirectory(mDstDir);
            String name = FileUtils.formatFileName(attach.getFullName());
            File target = new File(mDstDir, name);
            // Picks the first free name: if the formatted name already exists, numbered names for
            // i = 1, 2, ... are tried until one does not exist.
            for (int i = 1; target.exists(); i++) {
                target = new File(mDstDir, AttachmentHelper.getNumberFileName(name, i));
            }
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(target)) {
                AttachmentHelper.copyStreamToStream(in, out);
            }
            mSaved.put(attach.getId(), target);
            // With attachments of 100 and 300 bytes saved in that order, the listener hears 100
            // and then 400, each time with the same total.
            mLoaded += attach.getFileSizeInBytes();
            if (mListener != null) {
                mListener.updateProgress(new AttachCommandParams(mLoaded, mTotal));
            }
        } catch (IOException e) {
            LOG.e("Cannot save attach " + attach.getId(), e);
            // A failed copy ends the save like a failed load: the IO error becomes the status and
            // the queued commands are removed.
            setResult(new CommandStatus.ERROR<>(e));
            removeAllCommands();
        }
    }

    @Override
    protected void onExecutionComplete() {
        // NOT_EXECUTED still being set means neither a load nor a copy recorded a failure, so the
        // map of saved files becomes the OK result.
        if (getResult() instanceof CommandStatus.NOT_EXECUTED) {
            setResult(new CommandStatus.OK<>(mSaved));
        }
    }

    public Collection<AttachInformation> getAttaches() {
        return mAttaches;
    }

    /**
     * How far the save got: bytes of the attachments saved so far, of all of them.
     */
    public static class AttachCommandParams {
        private final long mLoaded;
        private final long mTotal;

        public AttachCommandParams(long loaded, long total) {
            mLoaded = loaded;
            mTotal = total;
        }

        public long getLoaded() {
            return mLoaded;
        }

        public long getTotal() {
            return mTotal;
        }
    }
}
