/*
 * Copies attachment content read from content URIs into files under the per-login attachments
 * directory. It then points each attachment's URI at the local file. The command runs on the
 * FILE_IO executor, and only attachments accepted by needsCopy are processed. The first invalid
 * path or I/O failure ends the command with ERROR, and attachments handled before it keep their
 * rewritten URIs. A temp file that already exists under the computed name is reused instead of
 * being written again.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logLevel = Level.D, logTag = "CopyRemoteAttachesCmd")
public class CopyRemoteAttachesCommand extends Command {
    private final static Log log = Log.getLog(CopyRemoteAttachesCommand.class);
    private final Context context;

    public CopyRemoteAttachesCommand(Collection<AttachPersistInfo> params, Context context) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected Object onExecute(CommandExecutors commandExecutors) {
        return copyAttaches(commandExecutors);
    }

    protected CommandStatus<?> copyAttaches(CommandExecutors commandExecutors) {
        // The params are read as a collection of AttachPersistInfo; the raw double cast only
        // bypasses generics.
        for (AttachPersistInfo a : (Collection<AttachPersistInfo>) (Collection) getParams()) {
            if (needsCopy(a)) {
                final AttachStorageManager storageManager = AttachStorageManager.from(context);
                // An invalid path stops the whole loop, not just this attachment.
                if (storageManager.isInvalidPath(a.getFilePath())) {
                    return new CommandStatus.ERROR();
                }
                InputStream inputStream = null;
                try {
                    // A source that cannot be opened raises FileNotFoundException, which is an
                    // IOException, and ends the command with ERROR.
                    inputStream = context.getContentResolver().openInputStream(Uri.parse(a.getUri()));
                    File outputDirectory = storageManager.getAttachmentsDirectory(a.getSendMessagePersistParams().getLogin());
                    // When no attachments directory is returned, the URI stays as it was and the
                    // loop moves on.
                    if (outputDirectory != null) {
                        FileUtils.ensureDirectory(outputDirectory);
                        // The name depends only on file path, size and extension. The same
                        // attachment therefore maps to the same file, and a repeat run skips the
                        // copy.
                        File temp = new File(outputDirectory, buildTempFileName(a));
                        log.i("temp file " + temp + " exists:" + temp.exists());
                        if (!temp.exists()) {
                            FileOutputStream outputStream = new FileOutputStream(temp);
                            try {
                                AttachmentHelper.copyStreamToStream(inputStream, outputStream);
                            } finally {
                                closeQuietly(outputStream);
                            }
                        }
                        // The URI is rewritten whether the file was just written or already
                        // existed.
                        a.setUri(Uri.fromFile(temp).toString());
                    }
                } catch (IOException e) {
                    // The finally below still closes the input stream before this status is
                    // returned.
                    return new CommandStatus.ERROR();
                } finally {
                    closeQuietly(inputStream);
                }
            }
        }
        return new CommandStatus.OK();
    }

    /**
     * Close failures are swallowed so they never change the command's status.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String buildTempFileName(AttachPersistInfo a) {
        // For sizes below 2^31, Long.hashCode equals the size itself. So a path hashing to -12345
        // with size 2048 gives "-123452048", followed by what getFileExtension returns for the
        // full name.
        return String.valueOf(a.getFilePath().hashCode()) + String.valueOf(Long.valueOf(a.getSize()).hashCode()) + FileUtils.getFileExtension(a.getFullName());
    }

    private boolean needsCopy(AttachPersistInfo info) {
        // Removed attachments and those marked for cloud upload are skipped. Of the rest, only
        // REMOTE, CLOUD and LOCAL sources are copied.
        return !(info.getCategory() == AttachPersistInfo.Category.REMOVED
                || info.getCategory() == AttachPersistInfo.Category.UPLOAD_TO_CLOUD)
                && (info.getSourceType() == MailAttacheEntry.SourceType.REMOTE
                || info.getSourceType() == MailAttacheEntry.SourceType.CLOUD
                || info.getSourceType() == MailAttacheEntry.SourceType.LOCAL);
    }
}
