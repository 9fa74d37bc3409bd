/*
 * Shrinks an avatar image to a given size limit and decodes the result into a drawable, along with
 * its rotation angle and the compressed file path. Resizing is done by ImageResizeUtils.Resizer.
 * Its status decides whether to decode the compressed file, decode the untouched source, or return
 * an ERROR status carrying a ChangeAvatarError. Work runs on the executor the factory returns for
 * the FILE_IO key. The last resize status and compressed path are held in fields, which the error
 * mapping and the decoded result read.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ChangeAvatarError;

public class ResizeAvatarImageCommand extends Command<ResizeAvatarImageCommand.ResizeParams, CommandStatus<?>> {

    private final Context context;
    private ChangeAvatarError avatarError;
    private ImageResizeUtils.Status resizeStatus;
    /**
     * Set only when the resizer reports COMPRESSED. Otherwise it stays null, so
     * ResizedImage.getPath returns null for a source that needed no compression.
     */
    private String compressedPath;

    public static class ResizeParams {

        private final InputStreamWrapper source;
        private final int maxSize;

        public ResizeParams(InputStreamWrapper source, int maxSize) {
            this.source = source;
            this.maxSize = maxSize;
        }
    }

    public static class ResizedImage {

        private final Drawable drawable;
        private final String path;
        private final int rotation;
        private final InputStreamWrapper source;

        public ResizedImage(Drawable drawable, String path, int rotation, InputStreamWrapper source) {
            this.drawable = drawable;
            this.path = path;
            this.rotation = rotation;
            this.source = source;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public String getPath() {
            return path;
        }

        public int getRotation() {
            return rotation;
        }
    }

    public ResizeAvatarImageCommand(Context context, ResizeParams params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute(CommandExecutors executorFactory) {
        return resize(executorFactory);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors factory) {
        return factory.getSingleCommandExecutor("FILE_IO");
    }

    protected CommandStatus<?> resize(CommandExecutors factory) {
        ImageResizeUtils.Resizer resizer = new ImageResizeUtils.Resizer(getParams().source);
        resizeStatus = resizer
                .resize(context, getParams().maxSize);
        // COMPRESSED with no result path falls through to createErrorStatus. There it maps to
        // AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED, because its status matches neither named case.
        if (resizeStatus.equals(ImageResizeUtils.Status.COMPRESSED)) {
            compressedPath = resizer.getResultPath();
            if (compressedPath != null) {
                return decodeImage(new FileInputStreamWrapper(compressedPath));
            }
            return createErrorStatus();
        } else if (resizeStatus.equals(ImageResizeUtils.Status.NO_NEED_COMPRESS)) {
            return decodeImage(getParams().source);
        } else {
            return createErrorStatus();
        }
    }

    /**
     * Maps the stored resize status to an avatar error. IMAGE_SIZE_TOO_SMALL gives
     * PHOTO_TOO_SMALL, CANT_OPEN_SOURCE_FILE gives UNKNOWN_FORMAT, and every other status gives
     * AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED.
     */
    protected CommandStatus<?> createErrorStatus() {
        if (resizeStatus.equals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL)) {
            avatarError = ChangeAvatarError.PHOTO_TOO_SMALL;
        } else if (resizeStatus.equals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE)) {
            avatarError = ChangeAvatarError.UNKNOWN_FORMAT;
        } else {
            avatarError = ChangeAvatarError.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED;
        }
        if (avatarError != null) {
            return new CommandStatus.ERROR<>(avatarError);
        }
        return new CommandStatus.ERROR<>();
    }

    private CommandStatus<?> decodeImage(InputStreamWrapper source) {
        CommandStatus<?> commandStatus;
        InputStream in = null;
        try {
            in = source.openInputStream(context);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            Drawable image = new BitmapDrawable(context.getResources(), bitmap);
            // The rotation is read from the decoded source's file path, which is the compressed
            // file when compression happened and the original otherwise.
            int angle = ImageResizeUtils.getRotation(source.getFilePath());
            commandStatus = new CommandStatus.OK<>(new ResizedImage(image, compressedPath, angle, source));
        } catch (FileNotFoundException e) {
            commandStatus = new CommandStatus.ERROR<>(e);
        } finally {
            // The stream is closed whether decoding succeeded or not. A failure while closing is
            // only printed and does not change the returned status.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return commandStatus;
    }
}
