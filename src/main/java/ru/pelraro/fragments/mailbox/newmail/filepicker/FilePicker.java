package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.filemanager.loaders.ThumbnailLoadListener;
import ru.pelraro.mailbox.content.Permission;

/**
 * Presenter of the strip of recent pictures and videos offered when attaching files.
 */
public interface FilePicker {

    void loadThumbnails();

    <T extends View> void loadThumbnail(ThumbnailViewModel model, T imageView, int width, int height,
                                        ThumbnailLoadListener<T> listener);

    void toggleSelection(int position);

    void confirmSelection();

    void confirmWithParams();

    void returnFileSet();

    void clearSelection();

    void openGallery();

    void openCamera();

    void openFileManager();

    void closePicker();

    void requestPermission();

    void onRequestPermissionsResult(String[] permissions, int[] grantResults);

    void registerObserver();

    void unregisterObserver();

    void saveState(Bundle outState);

    void restoreState(@Nullable Bundle savedInstanceState);

    /**
     * A step that opens an attach source.
     */
    interface Action {

        void execute();
    }

    /**
     * The picker's view.
     */
    interface FilePickerCallback {

        void setThumbnails(List<ThumbnailViewModel> thumbnails);

        void notifyItemChecked(int position);

        void onItemRemoved(int position);

        void showSelection(SelectionInfo selectionInfo);

        void hideSelection();

        void setPermissionState(boolean permissionRequired);

        void showPermissionDenied(Permission permission);
    }

    /**
     * Asks for runtime permissions on the picker's behalf.
     */
    interface FilePickerState {

        void requestPermission(Permission permission);

        boolean shouldShowRationale(Permission permission);
    }

    /**
     * How the picker was opened: what it returns and whether one or many files may be chosen.
     */
    interface FilePickerOptions {

        int getResultType();

        int getSelectionMode();
    }

    /**
     * Running summary of the selection: how many items and how many bytes.
     */
    class SelectionInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private int mTotalItems;
        private long mTotalSize;

        public void itemSelected(ThumbnailViewModel item) {
            mTotalItems++;
            mTotalSize += item.getSize();
        }

        public void itemDeselected(ThumbnailViewModel item) {
            mTotalItems--;
            mTotalSize -= item.getSize();
        }

        public void reset() {
            mTotalItems = 0;
            mTotalSize = 0;
        }

        public int getTotalItems() {
            return mTotalItems;
        }

        public long getTotalSize() {
            return mTotalSize;
        }
    }
}
