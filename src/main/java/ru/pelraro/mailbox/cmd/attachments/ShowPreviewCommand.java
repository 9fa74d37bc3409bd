package ru.pelraro.mailbox.cmd.attachments;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Saves a loaded image under its name in the downloads folder, where the user finds it; a name
 * ending in .png is kept as PNG, any other as JPEG. The result is OK with the saved file, or an
 * ERROR when it could not be written.
 */
@LogConfig(logLevel = Level.D, logTag = "ShowPreviewCommand")
public class ShowPreviewCommand extends Command<ShowPreviewCommand.PreviewData, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(ShowPreviewCommand.class);
    private static final int JPEG_QUALITY = 95;

    public ShowPreviewCommand(PreviewData data) {
        super(data);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) {
            return new CommandStatus.ERROR<>("Can't create " + dir);
        }
        String name = new File(getParams().getName()).getName();
        File file = new File(dir, name);
        boolean png = name.toLowerCase(Locale.ROOT).endsWith(".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!getParams().getBitmap().compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return new CommandStatus.ERROR<>("Can't encode " + name);
            }
        } catch (IOException e) {
            LOG.e("Can't save " + file, e);
            return new CommandStatus.ERROR<>(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.d("close failed", e);
                }
            }
        }
        return new CommandStatus.OK<>(file);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    /**
     * The image and the name it is saved under.
     */
    public static class PreviewData {

        private final Bitmap mBitmap;
        private final String mName;

        public PreviewData(Bitmap bitmap, String name) {
            mBitmap = bitmap;
            mName = name;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public String getName() {
            return mName;
        }
    }
}
