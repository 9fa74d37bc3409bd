package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads the local attachments of a letter before it is sent and puts them into its form, one
 * value each ({"name", "type", "data" in Base64}). Attachments already on the server are not
 * read: their value names them by id ({"name", "type", "id"}). The running count of bytes read
 * goes to the params' progress listener. The result is OK with the number of attachments, or ERROR
 * when one cannot be read.
 */
@LogConfig(logTag = "SendAttachmentsCommand")
public class SendAttachmentsCommand extends Command<SendMailParameters, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(SendAttachmentsCommand.class);
    private static final int CHUNK_SIZE = 16 << 10;

    private final Context mContext;
    private long mBytesRead;

    public SendAttachmentsCommand(Context context, SendMailParameters params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        if (getParams().getAttachmentsEditor() == null) {
            return new CommandStatus.OK<>(0);
        }
        List<String> attachments = new ArrayList<>();
        for (MailAttacheEntry entry : getParams().getAttachmentsEditor().getEntries()) {
            if (isCancelled()) {
                return new CommandStatus.CANCELLED<>();
            }
            try {
                JSONObject attachment = new JSONObject()
                        .put("name", entry.getFullName())
                        .put("type", entry.getContentType());
                attachments.add((entry.isLocal() ? attachment.put("data", Base64.encodeToString(read(entry), Base64.NO_WRAP))
                        : attachment.put("id", entry.getId())).toString());
            } catch (IOException | JSONException e) {
                LOG.w("Unable to read attachment " + entry.getFullName(), e);
                return new CommandStatus.ERROR<>(e);
            }
        }
        getParams().setAttachments(attachments.toArray(new String[attachments.size()]));
        return new CommandStatus.OK<>(attachments.size());
    }

    private byte[] read(MailAttacheEntry entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = entry.getInputStreamBlocking(mContext);
        try {
            byte[] chunk = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
                mBytesRead += read;
                notifyProgress(new Progress(mBytesRead, entry));
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private void notifyProgress(Progress progress) {
        ProgressListener<Progress> listener = getParams().getProgressListener();
        if (listener != null) {
            listener.updateProgress(progress);
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    /**
     * The bytes of the letter's attachments handled so far, and the attachment being handled, if
     * known.
     */
    public static class Progress {
        private final long mBytes;
        @Nullable
        private final MailAttacheEntry mEntry;

        public Progress(long bytes, @Nullable MailAttacheEntry entry) {
            mBytes = bytes;
            mEntry = entry;
        }
    }
}
