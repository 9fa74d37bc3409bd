package ru.pelraro.filemanager;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;

/**
 * A file the user picked: its media id and path. Two infos are equal when both match, so a
 * selection can hold each file once.
 */
public class SelectedFileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long mId;
    private final String mPath;

    public SelectedFileInfo(long id, String path) {
        mId = id;
        mPath = path;
    }

    public static SelectedFileInfo fromThumbnail(ThumbnailViewModel thumbnail) {
        return new SelectedFileInfo(thumbnail.getId(), thumbnail.getUri().getPath());
    }

    public long getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectedFileInfo)) return false;
        SelectedFileInfo that = (SelectedFileInfo) o;
        return mId == that.mId && (mPath != null ? mPath.equals(that.mPath) : that.mPath == null);
    }

    @Override
    public int hashCode() {
        return 31 * (int) (mId ^ (mId >>> 32)) + (mPath != null ? mPath.hashCode() : 0);
    }
}
