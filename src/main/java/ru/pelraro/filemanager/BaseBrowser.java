package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.Serializable;

/**
 * A screen that lets the user pick files and returns their paths as "EXT_FILE_SET". With
 * "extra_only_folder" set it picks a folder instead, returned as "EXT_FOLDER_FOR_SAVE", and files
 * can't be picked at all.
 */
public abstract class BaseBrowser extends AppCompatActivity {

    static final String EXTRA_ONLY_FOLDER = "extra_only_folder";
    static final String EXTRA_SELECTED_ITEMS = "EXT_SELECTED_ITEMS";
    static final String EXTRA_FILE_SET = "EXT_FILE_SET";
    static final String EXTRA_FOLDER_FOR_SAVE = "EXT_FOLDER_FOR_SAVE";
    private static final String STATE_SELECTION = "state_selection";

    private FileSelection mSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelection = savedInstanceState == null ? null
                : (FileSelection) savedInstanceState.getSerializable(STATE_SELECTION);
        if (mSelection == null) {
            mSelection = new FileSelection();
            Serializable preselected = getIntent().getSerializableExtra(EXTRA_SELECTED_ITEMS);
            // Files the caller had already picked open marked; anything else in the extra is ignored.
            if (preselected instanceof Iterable) {
                for (Object item : (Iterable<?>) preselected) {
                    if (item instanceof SelectedFileInfo) {
                        mSelection.setSelected((SelectedFileInfo) item, true);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTION, mSelection);
    }

    public FileSelection getSelection() {
        return mSelection;
    }

    protected boolean isOnlyFolder() {
        return getIntent().getBooleanExtra(EXTRA_ONLY_FOLDER, false);
    }

    public boolean isMultiSelectEnabled() {
        return !isOnlyFolder();
    }

    /**
     * Finishes with the picked files; with none picked the screen is cancelled.
     */
    public void returnSelection() {
        if (mSelection.size() == 0) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_FILE_SET, mSelection.getPaths()));
        }
        finish();
    }

    protected void returnFolder(String path) {
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_FOLDER_FOR_SAVE, path));
        finish();
    }
}
