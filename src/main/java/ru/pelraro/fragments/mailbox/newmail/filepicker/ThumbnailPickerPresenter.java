/*
 * Drives the picker: it holds the loaded thumbnail list and the selection, answers adapter
 * callbacks, and forwards navigation to FilePickerConfig. loadThumbnails first checks storage
 * permission. With no list, it asks the data manager for 20 thumbnails. With a cached list, it
 * shows that list and asks the data manager to recheck the whole range, removing any positions
 * reported back. The selection is a map keyed by media ID plus a SelectionInfo summary, and both
 * are updated together on toggles, removals, reloads and clearing. A media change from the
 * observer drops the list and reloads. The async callbacks hold the presenter weakly and do
 * nothing once it is gone.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.loaders.ThumbnailLoadListener;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.mailbox.cmd.ObserverRegistry;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SimpleCallback;
import ru.pelraro.mailbox.content.ThumbnailsRange;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThumbnailPickerPresenter implements FilePicker, MediaChangeListener {

    private final FilePickerConfig navigator;

    private final MediaStoreThumbnails thumbSource;

    private final CommonDataManager dataManager;

    private final ObserverRegistry<MediaChangeListener> observerRegistry;

    private final AsyncThumbnailLoader thumbnailLoader;

    private FilePickerCallback view;

    private FilePickerState permissionChecker;

    private final FilePickerOptions pickerParams;

    /**
     * Keyed by media ID; after a reload, refreshSelection drops entries that the new list does not
     * contain.
     */
    private HashMap<Long, ThumbnailViewModel> selectedItems = new HashMap<>();

    /**
     * Summary passed to the view; refreshSelection rebuilds it, and toggles and removals adjust it
     * one item at a time.
     */
    private SelectionInfo selectionInfo = new SelectionInfo();

    @Nullable
    private ArrayList<ThumbnailViewModel> thumbnails;

    public ThumbnailPickerPresenter(FilePickerConfig navigator, MediaStoreThumbnails thumbSource, CommonDataManager dataManager,
                                    ObserverRegistry<MediaChangeListener> observerRegistry, AsyncThumbnailLoader thumbnailLoader,
                                    FilePickerCallback view, FilePickerState permissionChecker, FilePickerOptions pickerParams) {
        this.navigator = navigator;
        this.thumbSource = thumbSource;
        this.dataManager = dataManager;
        this.observerRegistry = observerRegistry;
        this.thumbnailLoader = thumbnailLoader;
        this.view = view;
        this.permissionChecker = permissionChecker;
        this.pickerParams = pickerParams;
    }

    @Override
    public void toggleSelection(int position) {
        // Assumes a loaded list; the position comes from a thumbnail tile in the adapter.
        ThumbnailViewModel item = thumbnails.get(position);
        // Selecting asks the data manager to recheck just this position, so an item it reports
        // back is removed, along with its selection. Deselecting needs no check.
        if (!selectedItems.containsKey(item.getId())) {
            selectionInfo.itemSelected(item);
            selectedItems.put(item.getId(), item);
            item.setSelected(true);
            // Triggers a payload rebind that updates only the check box.
            view.notifyItemChecked(position);
            ThumbnailsRange range = ThumbnailsRange.of(thumbnails).only(position);
            dataManager.updateThumbnails(range, new UpdateThumbnailsCallback(this));
        } else {
            selectionInfo.itemDeselected(item);
            selectedItems.remove(item.getId());
            item.setSelected(false);
            view.notifyItemChecked(position);
        }
        // Every toggle ends by showing or hiding the selection bar based on whether the map is
        // empty.
        updateSelectionView();
    }

    @Override
    public void onMediaChanged() {
        // Clearing the list makes loadThumbnails query fresh media instead of reusing the cached
        // list.
        thumbnails = null;
        loadThumbnails();
    }

    @Override
    public <T extends View> void loadThumbnail(final ThumbnailViewModel model, T imageView, int width, int height, ThumbnailLoadListener<T> listener) {
        thumbnailLoader.load(new ThumbnailSourceAdapter(model), imageView, width, height, listener, 0L);
    }

    /**
     * Exposes only what the model carries: the title is null and both dates are 0.
     */
    private static class ThumbnailSourceAdapter implements ThumbnailSource {
        private ThumbnailViewModel model;

        public ThumbnailSourceAdapter(ThumbnailViewModel model) {
            this.model = model;
        }

        @Override
        public long getId() {
            return model.getId();
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Nullable
        @Override
        public Point getSize() {
            return model.getDimensions();
        }

        @Override
        public Uri getUri() {
            return model.getUri();
        }

        @Override
        public int getRotation() {
            return model.getRotation();
        }

        @Override
        public long getDateAdded() {
            return 0;
        }

        @Override
        public long getDateModified() {
            return 0;
        }

        @Nullable
        @Override
        public ThumbnailVideoInfo getVideoInfo() {
            // The model's value is the normalized duration or -1. Mapping -1 back to null gives
            // the loader the same video or non-video split the original source had.
            final long dateTaken = model.getDateTaken();
            return dateTaken >= 0 ? new ThumbnailVideoInfo() {
                @Override
                public long getDateTaken() {
                    return dateTaken;
                }
            } : null;
        }
    }

    private void refreshSelection() {
        // Rebuilt from scratch because the reload may have dropped some selected items.
        selectionInfo = new SelectionInfo();
        for (Iterator<ThumbnailViewModel> iterator = selectedItems.values().iterator(); iterator.hasNext(); ) {
            ThumbnailViewModel thumbnailViewModel = iterator.next();
            // Iterator.remove lets entries be dropped from the map while looping over its values.
            if (isLoaded(thumbnailViewModel)) {
                selectionInfo.itemSelected(thumbnailViewModel);
            } else {
                iterator.remove();
            }
        }
        // Sets the selected flag on new models whose ID is still in the map; other models keep the
        // flag they came with.
        markSelectedThumbnails();
        updateSelectionView();
    }

    private void markSelectedThumbnails() {
        if (thumbnails != null) {
            for (ThumbnailViewModel thumbnail : thumbnails) {
                if (selectedItems.containsKey(thumbnail.getId())) {
                    thumbnail.setSelected(true);
                }
            }
        }
    }

    private void updateSelectionView() {
        if (selectedItems.isEmpty()) {
            view.hideSelection();
        } else {
            view.showSelection(selectionInfo);
        }
    }

    @Override
    public void loadThumbnails() {
        try {
            // Throws AccessibilityException when the permission is missing; both branches are then
            // skipped and the permission tile is shown.
            dataManager.checkPermissionsAccess(Permission.WRITE_EXTERNAL_STORAGE);

            if (thumbnails != null) {
                view.setThumbnails(thumbnails);
                // Rechecks the whole cached list; positions reported back are removed through
                // removeThumbnails.
                ThumbnailsRange range = ThumbnailsRange.of(thumbnails).from(0).to(thumbnails.size());
                dataManager.updateThumbnails(range, new UpdateThumbnailsCallback(this));
            } else {
                // The first load asks for 20 thumbnails; the result arrives in
                // LoadThumbnailsCallback.
                dataManager.loadThumbnails(20, thumbSource, new LoadThumbnailsCallback(this));
            }
        } catch (AccessibilityException exception) {
            view.setPermissionState(true);
        }
    }

    @Override
    public void confirmSelection() {
        // Files come out in HashMap order, which need not match the order on screen.
        navigator.returnFiles(collectSelectedFiles());
    }

    private ArrayList<SelectedFileInfo> collectSelectedFiles() {
        ArrayList<SelectedFileInfo> files = new ArrayList<>();
        for (ThumbnailViewModel wrapper : selectedItems.values()) {
            files.add(new SelectedFileInfo(wrapper.getId(), wrapper.getUri().getPath()));
        }
        return files;
    }

    @Override
    public void openGallery() {
        navigator.openGallery();
    }

    @Override
    public void openCamera() {
        navigator.openCamera();
    }

    @Override
    public void openFileManager() {
        navigator.openFileManager();
    }

    @Override
    public void closePicker() {
        navigator.close();
    }

    @Override
    public void confirmWithParams() {
        navigator.returnWithParams(pickerParams.getResultType(), pickerParams.getSelectionMode());
    }

    private boolean isLoaded(ThumbnailViewModel model) {
        // Relies on ThumbnailViewModel equality, not only on the ID.
        return thumbnails != null && thumbnails.contains(model);
    }

    @Override
    public void returnFileSet() {
        Intent intent = new Intent();
        // Only paths that still exist on disk are returned, as a HashSet under EXT_FILE_SET, so
        // duplicate paths collapse into one.
        HashSet<String> files = new HashSet<>();
        for (ThumbnailViewModel thumbnail : selectedItems.values()) {
            String path = thumbnail.getUri().getPath();
            if (new File(path).exists()) {
                files.add(path);
            }
        }
        intent.putExtra("EXT_FILE_SET", files);
        navigator.returnResult(intent);
    }

    @Override
    public void clearSelection() {
        // Only the map and summary are cleared; the models keep their selected flag before the
        // null result is returned.
        selectedItems.clear();
        selectionInfo.reset();
        navigator.returnResult(null);
    }

    @Override
    public void requestPermission() {
        permissionChecker.requestPermission(Permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void registerObserver() {
        // With the factory's MediaStoreObserver, this replaces any earlier listener and starts
        // watching images and video.
        observerRegistry.addListener(this);
    }

    @Override
    public void unregisterObserver() {
        observerRegistry.removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Only a single-permission result is handled. A grant removes the permission tile and
        // retries loading. A denial shows the message only when a rationale should be shown;
        // otherwise nothing happens.
        if (grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                view.setPermissionState(false);
                loadThumbnails();
            } else if (permissionChecker.shouldShowRationale(Permission.WRITE_EXTERNAL_STORAGE)) {
                view.showPermissionDenied(Permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // The map and summary are stored as Serializable and the list as parcelables. A null list
        // is saved as null, so after restoreState the next loadThumbnails queries again.
        outState.putSerializable("items", selectedItems);
        outState.putSerializable("select_info", selectionInfo);
        outState.putParcelableArrayList("thumbnails", thumbnails);
    }

    private void setThumbnails(ArrayList<ThumbnailViewModel> thumbnails) {
        this.thumbnails = thumbnails;
    }

    private void removeThumbnails(List<Integer> removedPositions) {
        if (thumbnails != null) {
            // The backward walk assumes the positions arrive in ascending order.
            if (removedPositions.size() > 0) {
                // Walk backwards so that a removal does not shift the positions still to be removed
                for (int i = removedPositions.size() - 1; i >= 0; --i)
                {
                    int position = removedPositions.get(i);
                    ThumbnailViewModel wrapper = thumbnails.remove(position);
                    // The adapter shares this list, so it is told after each removal to keep its
                    // count in step.
                    view.onItemRemoved(position);
                    if (selectedItems.containsKey(wrapper.getId())) {
                        selectedItems.remove(wrapper.getId());
                        selectionInfo.itemDeselected(wrapper);
                    }
                }
                // Uses the summary's count here, whereas updateSelectionView checks whether the
                // map is empty.
                if (selectionInfo.getTotalItems() > 0) {
                    view.showSelection(selectionInfo);
                } else {
                    view.hideSelection();
                }
            }
        }
    }

    @Override
    public void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Replaces the in-memory selection and list wholesale with the saved ones.
            selectedItems = (HashMap<Long, ThumbnailViewModel>) savedInstanceState.getSerializable("items");
            selectionInfo = (SelectionInfo) savedInstanceState.getSerializable("select_info");
            thumbnails = savedInstanceState.getParcelableArrayList("thumbnails");
            // Shown only when the restored selection is not empty.
            updateSelectionView();
        }
    }

    @Nullable
    private FilePickerCallback getView() {
        // The callbacks below skip their work when this returns null.
        return view;
    }

    /**
     * Holds the presenter weakly, so a pending update does not keep a discarded presenter alive.
     */
    private static class UpdateThumbnailsCallback extends SimpleCallback {

        private WeakReference<ThumbnailPickerPresenter> presenterRef;


        @Override
        protected Object getCallHandler() {
            return createUpdateListener();
        }

        UpdateThumbnailsCallback(ThumbnailPickerPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        protected DataManager.UpdateThumbnailsListener createUpdateListener() {
            return new DataManager.UpdateThumbnailsListener() {
                @Override
                public void onSuccess(List<Integer> removedPositions) {
                    // If the presenter is gone or has no view, the reported removals are dropped.
                    ThumbnailPickerPresenter presenter = presenterRef.get();
                    if (presenter != null) {
                        FilePickerCallback view = presenter.getView();
                        if (view != null) {
                            presenter.removeThumbnails(removedPositions);
                        }
                    }
                }
            };
        }
    }

    /**
     * Same weak-reference pattern as UpdateThumbnailsCallback, for the initial load.
     */
    private static class LoadThumbnailsCallback extends SimpleCallback {

        private WeakReference<ThumbnailPickerPresenter> presenterRef;


        @Override
        protected Object getCallHandler() {
            return createLoadListener();
        }

        LoadThumbnailsCallback(ThumbnailPickerPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        protected DataManager.LoadThumbnailsListener createLoadListener() {
            return new DataManager.LoadThumbnailsListener() {
                @Override
                public void onSuccess(ArrayList<ThumbnailViewModel> loadedItems) {
                    ThumbnailPickerPresenter presenter = presenterRef.get();
                    if (presenter != null) {
                        FilePickerCallback view = presenter.getView();
                        if (view != null) {
                            // Order matters. The list is stored first so refreshSelection can
                            // prune and mark against it. The view then receives an unmodifiable
                            // view of that same list, which still reflects later removals by the
                            // presenter.
                            presenter.setThumbnails(loadedItems);
                            presenter.refreshSelection();
                            view.setThumbnails(Collections.<ThumbnailViewModel>unmodifiableList(loadedItems));
                        }
                    }
                }
            };
        }
    }

}
