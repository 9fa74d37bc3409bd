package ru.pelraro.filemanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The files picked in a browser screen, shared by its fragments. Changes are announced only when
 * notifySelectionChanged is called, so several changes can be reported at once.
 */
public class FileSelection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<SelectedFileInfo> mItems = new LinkedHashSet<>();
    private transient List<OnSelectionChangedListener> mListeners = new ArrayList<>();

    public boolean isSelected(SelectedFileInfo info) {
        return mItems.contains(info);
    }

    public void setSelected(SelectedFileInfo info, boolean selected) {
        if (selected) {
            mItems.add(info);
        } else {
            mItems.remove(info);
        }
    }

    public int size() {
        return mItems.size();
    }

    /**
     * The paths of the picked files, each once.
     */
    public HashSet<String> getPaths() {
        HashSet<String> paths = new HashSet<>();
        for (SelectedFileInfo info : mItems) {
            paths.add(info.getPath());
        }
        return paths;
    }

    public void addListener(OnSelectionChangedListener listener) {
        listeners().add(listener);
    }

    public void removeListener(OnSelectionChangedListener listener) {
        listeners().remove(listener);
    }

    public void notifySelectionChanged() {
        for (OnSelectionChangedListener listener : new ArrayList<>(listeners())) {
            listener.onSelectionChanged(this);
        }
    }

    private List<OnSelectionChangedListener> listeners() {
        // Listeners are not serialized; a restored selection starts with none.
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        return mListeners;
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(FileSelection selection);
    }
}
