/*
 * Moves the file named by the params out of its parent folder to the destination file, on the file
 * executor the parent class picks. The destination's folder is made when missing. A rename is
 * tried first; when it fails, the bytes are streamed across and then the source is deleted. A
 * failed copy removes the partial destination, so ERROR leaves no half-written file behind.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves a downloaded attachment to where the user saves it. A rename is tried first; across
 * file systems the file is copied and the original removed. OK holds the file at its new place.
 */
@LogConfig(logTag = "MoveAttachCommand")
public class MoveAttachCommand extends AttachmentsRequestCommand<MoveAttachCommand.Params, CommandStatus<File>> {

    private static final Log LOG = Log.getLog(MoveAttachCommand.class);

    public MoveAttachCommand(Context context, Params params) {
        super(context, params);
    }

    @Nullable
    @Override
    protected CommandStatus<File> onExecute(CommandExecutors executors) {
        File source = new File(getParams().getParentPath(), getParams().getName());
        File dest = getParams().getDestFile();
        File destDir = dest.getParentFile();
        // Since && binds tighter than ||, this fails when the source is missing, or when the
        // destination has a parent that is not a folder and cannot be made; a destination with no
        // parent skips the folder check.
        if (!source.exists() || destDir != null && !destDir.isDirectory() && !destDir.mkdirs()) {
            return new CommandStatus.ERROR<>();
        }
        // renameTo returns false instead of throwing, for example when source and destination are
        // on different file systems.
        if (source.renameTo(dest)) {
            return new CommandStatus.OK<>(dest);
        }
        try {
            copy(source, dest);
        } catch (IOException e) {
            LOG.e("Unable to move " + source + " to " + dest, e);
            // Drops whatever part of the copy was written.
            dest.delete();
            return new CommandStatus.ERROR<>();
        }
        // The source is deleted only after every byte reached the destination.
        source.delete();
        return new CommandStatus.OK<>(dest);
    }

    private static void copy(File source, File dest) throws IOException {
        // Try-with-resources closes both streams even when a read or write throws; opening the
        // output creates or truncates the destination.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static class Params {
        private final String mName;
        private final String mParentPath;
        private final File mDestFile;

        public Params(String name, String parentPath, File destFile) {
            mName = name;
            mParentPath = parentPath;
            mDestFile = destFile;
        }

        public String getName() {
            return mName;
        }

        public String getParentPath() {
            return mParentPath;
        }

        public File getDestFile() {
            return mDestFile;
        }
    }
}
