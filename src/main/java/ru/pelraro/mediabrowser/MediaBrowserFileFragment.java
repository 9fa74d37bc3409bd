package ru.pelraro.mediabrowser;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.filemanager.BaseFragment;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailLoadCommand;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.log.Log;

/**
 * The folders that hold the device's pictures and videos, newest first, each with its newest item
 * as cover and its item count. Files inside the app's own image cache are left out. Opening a
 * folder shows its media in the gallery.
 */
public class MediaBrowserFileFragment extends BaseFragment {

    private static final Log LOG = Log.getLog(MediaBrowserFileFragment.class);
    private static final int MAX_MEDIA_COUNT = 1000;
    private static final int COVER_SIZE_DP = 64;

    @Nullable
    private final ImageCache mCache;
    private FolderAdapter mAdapter;
    private CommandFuture<ArrayList<ThumbnailViewModel>> mLoading;

    public MediaBrowserFileFragment() {
        this(null);
    }

    public MediaBrowserFileFragment(@Nullable ImageCache cache) {
        mCache = cache;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_browser_files, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        int coverSize = (int) (COVER_SIZE_DP * getResources().getDisplayMetrics().density);
        mAdapter = new FolderAdapter(AsyncThumbnailLoaderImpl.create(getContext()), coverSize);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoading = new ThumbnailLoadCommand(MAX_MEDIA_COUNT, new MediaStoreThumbnails(getContext()))
                .execute(ArbiterProvider.getArbiter(getContext()));
        mLoading.observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<ArrayList<ThumbnailViewModel>>() {
            @Override
            public void onDone(ArrayList<ThumbnailViewModel> thumbnails) {
                if (getView() != null) {
                    mAdapter.setFolders(groupByFolder(thumbnails, mCache == null ? null : mCache.getDirectory()));
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e) {
                LOG.w("Cannot list media", e);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mLoading != null) {
            mLoading.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Groups the media by their folder, keeping the order they come in; media under the excluded
     * directory are dropped.
     */
    static List<Folder> groupByFolder(@Nullable List<ThumbnailViewModel> thumbnails, @Nullable File excluded) {
        Map<String, Folder> folders = new LinkedHashMap<>();
        if (thumbnails == null) {
            return new ArrayList<>();
        }
        String excludedPath = excluded == null ? null : excluded.getAbsolutePath() + File.separator;
        for (ThumbnailViewModel thumbnail : thumbnails) {
            String path = thumbnail.getUri().getPath();
            if (path == null || (excludedPath != null && path.startsWith(excludedPath))) {
                continue;
            }
            File parent = new File(path).getParentFile();
            String key = parent == null ? "" : parent.getAbsolutePath();
            Folder folder = folders.get(key);
            if (folder == null) {
                folder = new Folder(parent == null ? "" : parent.getName());
                folders.put(key, folder);
            }
            folder.mItems.add(thumbnail);
        }
        return new ArrayList<>(folders.values());
    }

    static class Folder {

        private final String mName;
        private final ArrayList<ThumbnailViewModel> mItems = new ArrayList<>();

        Folder(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        ArrayList<ThumbnailViewModel> getItems() {
            return mItems;
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter<FolderHolder> {

        private final AsyncThumbnailLoader mLoader;
        private final int mCoverSize;
        private List<Folder> mFolders = new ArrayList<>();

        FolderAdapter(AsyncThumbnailLoader loader, int coverSize) {
            mLoader = loader;
            mCoverSize = coverSize;
        }

        void setFolders(List<Folder> folders) {
            mFolders = folders;
            notifyDataSetChanged();
        }

        @Override
        public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FolderHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_folder_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FolderHolder holder, int position) {
            final Folder folder = mFolders.get(position);
            holder.mTitle.setText(folder.getName());
            holder.mCounter.setText(String.valueOf(folder.getItems().size()));
            holder.mCover.setImageDrawable(null);
            ThumbnailAdapter.loadInto(mLoader, folder.getItems().get(0), holder.mCover, mCoverSize);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GalleryActivity) getActivity()).openMedia(folder.getItems());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFolders.size();
        }
    }

    private static class FolderHolder extends RecyclerView.ViewHolder {

        private final ImageView mCover;
        private final TextView mTitle;
        private final TextView mCounter;

        FolderHolder(View itemView) {
            super(itemView);
            mCover = (ImageView) itemView.findViewById(R.id.thumbnail);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mCounter = (TextView) itemView.findViewById(R.id.counter);
        }
    }
}
