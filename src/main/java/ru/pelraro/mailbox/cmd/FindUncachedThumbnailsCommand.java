/*
 * Scans a range of picker thumbnails on the single FILE_IO executor and returns the positions
 * whose cached file is missing or has no content.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.mailbox.content.ThumbnailsRange;
import ru.pelraro.utils.FileUtils;

public class FindUncachedThumbnailsCommand extends Command<ThumbnailsRange, List<Integer>> {

    public FindUncachedThumbnailsCommand(ThumbnailsRange param) {
        super(param);
    }

    @Nullable
    @Override
    protected List<Integer> onExecute(CommandExecutors nonCodeExecutors) {
        return findUncached(nonCodeExecutors);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors nonCodeExecutors) {
        return nonCodeExecutors.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected List<Integer> findUncached(CommandExecutors executors) {
        List<Integer> res = new ArrayList<>();
        List<ThumbnailViewModel> thumbnails = getParams().getThumbnails();
        // Start is inclusive and stop is exclusive, and stop must not exceed the thumbnail list
        // size. For example, with start 2, stop 5 and only position 3 missing, the result is [3].
        for(int i = getParams().getStartPosition(); i < getParams().getStopPosition(); i++) {
            if(!fileExists(thumbnails.get(i))) {
                res.add(i);
            }
        }
        return res;
    }

    private static boolean fileExists(ThumbnailViewModel model) {
        // A size that is not above zero counts as uncached, so an empty file is reported the same
        // as a missing one.
        return FileUtils.getFileSize(model.getUri().getPath()) > 0;
    }

}
