/*
 * Builds a three-column grid of thumbnails. They are decoded by the async loader at a third of the
 * screen width and tied to the browser's shared selection. The thumbnail list travels in the
 * arguments made by createArguments, so it survives recreation, and missing arguments give an
 * empty grid.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.mediabrowser.ThumbnailAdapter;

/**
 * A grid of the media given in the arguments. Without multi-select a tap picks that one file and
 * closes the screen, unless the browser picks only a folder, where no file is picked; with it,
 * picking is left to the selector view of the layout.
 */
public class GalleryMediaFragment extends BaseFragment {

    private static final String ARG_THUMBNAILS = "arg_thumbnails";
    /**
     * Also the divisor for the cell size: a 1080-pixel wide screen gives 360 pixels per thumbnail,
     * and integer division drops any remainder.
     */
    private static final int COLUMNS = 3;

    static Bundle createArguments(ArrayList<ThumbnailViewModel> thumbnails) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_THUMBNAILS, thumbnails);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_media_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        int thumbnailSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        // The adapter gets the browser's own selection object, so picks made here are the ones the
        // activity returns.
        ThumbnailAdapter adapter = new ThumbnailAdapter(getContext(), getSelection(),
                AsyncThumbnailLoaderImpl.create(getContext()), thumbnailSize);
        // The tap-to-pick listener is installed only when multi-select and folder-only mode are
        // both off; in every other case no click listener is set here.
        if (!getBrowser().isMultiSelectEnabled() && !getBrowser().isOnlyFolder()) {
            adapter.setOnItemClickListener(new ThumbnailAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(ThumbnailViewModel thumbnail) {
                    getSelection().setSelected(SelectedFileInfo.fromThumbnail(thumbnail), true);
                    getBrowser().returnSelection();
                }
            });
        }
        // getArguments is null when the fragment was created without createArguments.
        List<ThumbnailViewModel> thumbnails = getArguments() == null ? null
                : getArguments().<ThumbnailViewModel>getParcelableArrayList(ARG_THUMBNAILS);
        adapter.setThumbnails(thumbnails == null ? Collections.<ThumbnailViewModel>emptyList() : thumbnails);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Valid only while the fragment is attached, because getBrowser casts the current activity.
     */
    public FileSelection getSelection() {
        return getBrowser().getSelection();
    }
}
