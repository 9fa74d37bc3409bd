/*
 * Builds thumbnail view models on the executor registered as COMPUTATION. The integer parameter is
 * the number of sources to request from MediaStoreThumbnails, and each returned source becomes one
 * ThumbnailViewModel. Each model gets its size already swapped for rotation and a file size read
 * from the URI path. Video items get a duration in whole seconds; items without video info get -1.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.utils.FileUtils;

public class ThumbnailLoadCommand extends Command<Integer, ArrayList<ThumbnailViewModel>> {

    private final MediaStoreThumbnails thumbSource;

    @Override
    protected ArrayList<ThumbnailViewModel> onExecute(CommandExecutors executors) {
        return loadViewModels(executors);
    }

    public ThumbnailLoadCommand(Integer param, MediaStoreThumbnails thumbSource) {
        super(param);
        this.thumbSource = thumbSource;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors registry) {
        // Runs on the single executor looked up by the "COMPUTATION" key.
        return registry.getSingleCommandExecutor("COMPUTATION");
    }

    protected ArrayList<ThumbnailViewModel> loadViewModels(CommandExecutors executors) {
        int thumbnailCount = getParams();
        return toViewModels(thumbSource.getThumbnails(thumbnailCount));
    }

    private ArrayList<ThumbnailViewModel> toViewModels(List<ThumbnailSource> sources) {
        ArrayList<ThumbnailViewModel> models = new ArrayList<>(sources.size());
        for (ThumbnailSource source : sources) {
            ThumbnailSource.ThumbnailVideoInfo videoInfo = source.getVideoInfo();
            int rotation = source.getRotation();
            ThumbnailViewModel model = new ThumbnailViewModel(
                    source.getId(),
                    source.getUri(),
                    FileUtils.getFileSize(source.getUri().getPath()),
                    rotatePoint(source.getSize(), rotation),
                    videoInfo == null ? -1 : normalizeDuration(videoInfo.getDateTaken()),
                    rotation
                    );
            models.add(model);
        }
        return models;
    }



    // Anything up to one second counts as one second
    private long normalizeDuration(long milliSeconds) {
        // Values of zero or below also give 1. Larger values are truncated by toSeconds, so 400 ms
        // gives 1 and 2500 ms gives 2.
        return milliSeconds <= 1000L ? 1L : TimeUnit.MILLISECONDS.toSeconds(milliSeconds);
    }

    private Point rotatePoint(@Nullable Point size, int rotation) {
        // The Point returned by the source is changed in place and returned; a null size passes
        // through unchanged.
        if (size != null && (rotation == 270 || rotation == 90)) {
            int x = size.x;
            size.x = size.y;
            size.y = x;
        }
        return size;
    }

}
