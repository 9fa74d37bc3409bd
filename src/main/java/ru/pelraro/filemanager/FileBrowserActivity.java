/*
 * Shows a file list rooted at external storage. openFolder sets the current folder, fills the
 * adapter from listFiles and refreshes the done button, and both taps on folders and the back key
 * go through it. Picks are stored in the selection that BaseBrowser shares, keyed by path with no
 * media id, and the adapter reads that same selection to tick its boxes. The open folder is saved
 * with the instance state and reopened on recreation. super.onCreate has to run first, because
 * updateDoneButton reads the selection that it sets up.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a folder's files, folders first. Tapping a folder opens it and back goes up again. Files
 * are picked by tapping them and returned with the done button; in folder-only mode files are not
 * shown and done returns the folder that is open.
 */
public class FileBrowserActivity extends BaseBrowser {

    /**
     * Bundle key for the absolute path of the folder that was open when the state was saved.
     */
    private static final String STATE_FOLDER = "state_folder";
    // Files outside the media store have no media id.
    private static final long NO_MEDIA_ID = -1;

    /**
     * External storage root; the back key never climbs above it.
     */
    private File mRoot;
    /**
     * The folder on screen; every openFolder call sets it, so it is non-null once onCreate has
     * finished.
     */
    private File mFolder;
    private TextView mPathView;
    private View mDoneButton;
    private FileAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);
        mPathView = (TextView) findViewById(R.id.title);
        mDoneButton = findViewById(R.id.done);
        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new FileAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener reads mAdapter when the tap happens, which is the adapter assigned
                // above.
                onFileClick(mAdapter.getItem(position));
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In folder-only mode the open folder is returned as it is. Otherwise the
                // selection is returned, and the screen is cancelled when nothing is picked.
                if (isOnlyFolder()) {
                    returnFolder(mFolder.getAbsolutePath());
                } else {
                    returnSelection();
                }
            }
        });
        mRoot = Environment.getExternalStorageDirectory();
        // The views and the adapter have to exist before this point, because openFolder writes to
        // both; with no saved path the root is shown.
        String saved = savedInstanceState == null ? null : savedInstanceState.getString(STATE_FOLDER);
        openFolder(saved == null ? mRoot : new File(saved));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FOLDER, mFolder.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        File parent = mFolder.getParentFile();
        // Back climbs one level at a time until it reaches the root, or a folder with no parent,
        // and then leaves the screen as usual. File equality compares paths, so a restored folder
        // with the root's path also stops here.
        if (!mFolder.equals(mRoot) && parent != null) {
            openFolder(parent);
        } else {
            super.onBackPressed();
        }
    }

    private void onFileClick(File file) {
        if (file.isDirectory()) {
            openFolder(file);
            return;
        }
        // Files listed here get NO_MEDIA_ID, so the same path held with a real media id counts as
        // a different item.
        SelectedFileInfo info = new SelectedFileInfo(NO_MEDIA_ID, file.getAbsolutePath());
        if (isMultiSelectEnabled()) {
            // A tap on a picked file unpicks it. Listeners are told once per tap, and then the
            // list is redrawn so the row's box follows.
            getSelection().setSelected(info, !getSelection().isSelected(info));
            getSelection().notifySelectionChanged();
            mAdapter.notifyDataSetChanged();
            updateDoneButton();
        } else {
            // Without multi-select, one tap picks the file and finishes the screen at once.
            getSelection().setSelected(info, true);
            returnSelection();
        }
    }

    private void openFolder(File folder) {
        mFolder = folder;
        mPathView.setText(folder.getAbsolutePath());
        // In folder-only mode the listing drops plain files.
        mAdapter.setFiles(listFiles(folder, isOnlyFolder()));
        updateDoneButton();
    }

    private void updateDoneButton() {
        // Folder-only mode enables done only for a writable folder; otherwise at least one file
        // has to be picked.
        mDoneButton.setEnabled(isOnlyFolder() ? mFolder.canWrite() : getSelection().size() > 0);
    }

    /**
     * The visible entries of the folder, folders first, each group by name ignoring case; an
     * unreadable folder gives none.
     */
    static List<File> listFiles(File folder, boolean foldersOnly) {
        // listFiles returns null for a missing or unreadable folder or on an I/O error, and that
        // case gives the empty list below.
        File[] files = folder.listFiles();
        List<File> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        for (File file : Arrays.asList(files)) {
            // Hidden entries never show; in folders-only mode plain files are dropped too.
            if (!file.isHidden() && (!foldersOnly || file.isDirectory())) {
                result.add(file);
            }
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folder "b" sorts before the file "A.txt"; the file "a.txt" sorts before "B.txt"
                // because case is ignored.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }

    /**
     * Holds the current listing; setFiles replaces the whole list and redraws it.
     */
    private class FileAdapter extends BaseAdapter {

        private List<File> mFiles = new ArrayList<>();

        void setFiles(List<File> files) {
            mFiles = files;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public File getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each thing a row shows is set again below.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_item, parent, false);
            File file = getItem(position);
            ((TextView) view.findViewById(R.id.title)).setText(file.getName());
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // Folders are opened, never picked, so they have no box.
            checkBox.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
            // The key is built the same way as in onFileClick, with NO_MEDIA_ID and the absolute
            // path, so the box is ticked only when the selection holds exactly that pair.
            checkBox.setChecked(getSelection().isSelected(new SelectedFileInfo(NO_MEDIA_ID, file.getAbsolutePath())));
            return view;
        }
    }
}
