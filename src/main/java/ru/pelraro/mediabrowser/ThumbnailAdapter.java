package ru.pelraro.mediabrowser;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.filemanager.FileSelection;
import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.loaders.ThumbnailLoadListener;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;

/**
 * Square media thumbnails, each checked while its file is in the selection. Item ids are the media
 * ids, so they are stable.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final FileSelection mSelection;
    private final AsyncThumbnailLoader mLoader;
    private final int mThumbnailSize;
    private List<ThumbnailViewModel> mThumbnails;
    @Nullable
    private OnItemClickListener mOnItemClickListener;

    public ThumbnailAdapter(Context context, FileSelection selection, AsyncThumbnailLoader loader, int thumbnailSize) {
        mInflater = LayoutInflater.from(context);
        mSelection = selection;
        mLoader = loader;
        mThumbnailSize = thumbnailSize;
        setHasStableIds(true);
    }

    public void setThumbnails(@NonNull List<ThumbnailViewModel> thumbnails) {
        mThumbnails = thumbnails;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public ThumbnailViewModel getThumbnail(int position) {
        return mThumbnails.get(position);
    }

    @Override
    public int getItemCount() {
        return mThumbnails == null ? 0 : mThumbnails.size();
    }

    @Override
    public long getItemId(int position) {
        return getThumbnail(position).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.media_thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ThumbnailViewModel thumbnail = getThumbnail(position);
        holder.mCheck.setChecked(mSelection.isSelected(SelectedFileInfo.fromThumbnail(thumbnail)));
        holder.mThumbnail.setImageDrawable(null);
        loadInto(mLoader, thumbnail, holder.mThumbnail, mThumbnailSize);
        holder.itemView.setOnClickListener(mOnItemClickListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(thumbnail);
            }
        });
    }

    /**
     * Loads the thumbnail, decoded for a square of the given side, into the image view.
     */
    static void loadInto(AsyncThumbnailLoader loader, ThumbnailViewModel thumbnail, ImageView imageView, int size) {
        loader.load(new ModelSource(thumbnail), imageView, size, size, new ThumbnailLoadListener<ImageView>() {
            @Override
            public void onImageLoaded(@NonNull BitmapDrawable drawable, ThumbnailSource source, ImageView view) {
                view.setImageDrawable(drawable);
            }
        }, 0L);
    }

    public interface OnItemClickListener {
        void onItemClick(ThumbnailViewModel thumbnail);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mThumbnail;
        private final CheckableView mCheck;

        ViewHolder(View itemView) {
            super(itemView);
            mThumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            mCheck = (CheckableView) itemView.findViewById(R.id.folder_foreground);
        }
    }

    /**
     * The loader's view of a thumbnail model. The model's size is already turned by its rotation
     * and its duration is in seconds (-1 for a picture).
     */
    private static class ModelSource implements ThumbnailSource {

        private final ThumbnailViewModel mModel;

        ModelSource(ThumbnailViewModel model) {
            mModel = model;
        }

        @Override
        public long getId() {
            return mModel.getId();
        }

        @Override
        public String getTitle() {
            return mModel.getUri().getLastPathSegment();
        }

        @Nullable
        @Override
        public Point getSize() {
            return mModel.getDimensions();
        }

        @Override
        public Uri getUri() {
            return mModel.getUri();
        }

        @Override
        public int getRotation() {
            return mModel.getRotation();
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
            if (mModel.getDateTaken() <= 0) {
                return null;
            }
            return new ThumbnailVideoInfo() {
                @Override
                public long getDateTaken() {
                    return mModel.getDateTaken() * 1000L;
                }
            };
        }
    }
}
