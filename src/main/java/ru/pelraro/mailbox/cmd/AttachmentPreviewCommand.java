/*
 * Loads an attachment's image and then shows it as a preview, running as a two-stage command
 * group. The constructor queues a LoadImageCommand. When that command finishes, onExecuteCommand
 * passes its result to showLoadedImage, which either queues a ShowPreviewCommand with the bitmap
 * and attachment id or sets an error result. The ShowPreviewCommand's response becomes the group's
 * result, so the group ends with either the preview stage's response or the null-drawable error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.attachments.ShowPreviewCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class AttachmentPreviewCommand extends CommandGroup {

    private final PreviewParams params;

    public AttachmentPreviewCommand(Context context, PreviewParams params) {
        this.params = params;
        addCommand(new LoadImageCommand(context, LoadImageCommand.Downloader.COMMON, params.image));
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        // Runs the child through the group first, so its response is available before the next
        // stage is chosen.
        R response = super.onExecuteCommand(command, executors);

        if (command instanceof LoadImageCommand) {
            showLoadedImage(response);
        } else if (command instanceof ShowPreviewCommand) {
            setResult(response);
        }
        return response;
    }

    private <R> void showLoadedImage(R response) {
        // This cast holds because showLoadedImage is only called with LoadImageCommand responses.
        LoadImageCommand.LoadImageResult loadImageResult = (LoadImageCommand.LoadImageResult) response;
        BitmapDrawable drawable = loadImageResult.getDrawable();
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            ShowPreviewCommand.PreviewData data = new ShowPreviewCommand.PreviewData(bitmap, params.attachmentId);
            addCommand(new ShowPreviewCommand(data));
        } else {
            setResult(new CommandStatus.ERROR<>("BitmapDrawable == null"));
        }
    }

    public static class PreviewParams {

        private final LoadImageCommand.LoadImageParams image;
        private final String attachmentId;

        public PreviewParams(LoadImageCommand.LoadImageParams image, String attachmentId) {
            this.image = image;
            this.attachmentId = attachmentId;
        }
    }
}
