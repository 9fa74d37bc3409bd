/*
 * Feeds the picker's RecyclerView with media thumbnails plus one extra tile, using layout resource
 * IDs as view types. When permission is required, the list is a single permission tile. When the
 * thumbnail list is empty, it is a single empty tile. Otherwise each thumbnail gets an item,
 * followed by an open-all-media footer. Binding sizes each tile from its model and asks the
 * FilePicker to load the bitmap asynchronously; a ThumbnailImageLoadListener later fits the tile
 * to the real image. Clicks on items and footers go back to the FilePicker, which owns the
 * selection.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.fragments.view.ScalingImageView;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FilePicker listener;

    private List<ThumbnailViewModel> thumbnails;

    /**
     * Pixel bounds from dimension resources; the loaded bitmap is requested at the max size, and
     * the tile width is later clamped between minWidth and maxWidth.
     */
    private int maxHeight, maxWidth;

    private final int minWidth;

    /**
     * When true, the thumbnail list is ignored and only the permission tile is shown.
     */
    private boolean permissionRequired;

    public ThumbnailAdapter(Context context, FilePicker listener) {
        maxHeight  = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_height);
        maxWidth   = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
        minWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_min_width);
        this.listener = listener;
        // Stable IDs come from getItemId: media IDs for thumbnails and layout IDs for the single
        // tiles. This lets RecyclerView match views across notifyDataSetChanged.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        if (layout == R.layout.thumbnail_item) {
            return new ThumbnailViewHolder(view);
        }
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An empty payload list means a full bind in the overload below.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    /**
     * Kept by reference, so removals the presenter makes to its own list, or through an
     * unmodifiable view of it, are seen here once onItemRemoved is called.
     */
    public void setThumbnails(@NonNull List<ThumbnailViewModel> thumbnails) {
        this.thumbnails = thumbnails;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder.getItemViewType() == R.layout.thumbnail_item) {
            ThumbnailViewHolder thumbnailHolder = (ThumbnailViewHolder) holder;
            final ThumbnailViewModel currentItem = thumbnails.get(position);
            // Set on every bind, including the partial rebind triggered by notifyItemChecked.
            thumbnailHolder.checkBox.setChecked(currentItem.isSelected());
            // A non-empty payload means only the check state changed, so size, image and loading
            // are left as they are.
            if (payloads.isEmpty()) {
                thumbnailHolder.getAspectLayout().setAspectSize(currentItem.getDimensions());
                thumbnailHolder.getThumbnailView().setImageRotation(currentItem.getRotation());
                thumbnailHolder.getThumbnailView().setImageSize(currentItem.getDimensions());
                // Also keeps a recycled holder from showing the previous item's picture while the
                // new load runs.
                thumbnailHolder.getThumbnailView().setImageDrawable(null); // Clear scaled image from memory
                // Removes the background that showBrokenImage may have left from an earlier item
                // in this holder.
                if (thumbnailHolder.getThumbnailView().getBackground() != null) {
                    thumbnailHolder.getThumbnailView().setBackgroundDrawable(null);
                }
                bindDuration(currentItem, thumbnailHolder);
                // The listener gets the holder plus the width bounds, so it can resize the tile
                // once the bitmap's real size is known.
                listener.loadThumbnail(currentItem, thumbnailHolder.getThumbnailView(), maxWidth, maxHeight, new ThumbnailImageLoadListener(thumbnailHolder, minWidth, maxWidth));
            }
        }
    }


    private void bindDuration(ThumbnailViewModel currentItem, ThumbnailViewHolder thumbnailHolder) {
        // This value is read as a duration in seconds. Items built without video info carry -1 and
        // so hide the video icon.
        if (currentItem.getDateTaken() > 0) {
            thumbnailHolder.videoIcon.setVisibility(View.VISIBLE);
            thumbnailHolder.durationView.setText(formatDuration(currentItem.getDateTaken()));
        } else {
            thumbnailHolder.videoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Hours are added only when there is at least one; seconds are padded to two digits. For
     * example, 75 gives hours 0 and minutes 1, then seconds 75-60=15, so the result is 1:15; 65
     * gives 1:05.
     */
    private String formatDuration(long durationSeconds) {
        StringBuilder builder = new StringBuilder();
        long durationHours = TimeUnit.SECONDS.toHours(durationSeconds);
        long durationMin = TimeUnit.SECONDS.toMinutes(durationSeconds);
        if (durationHours > 0) {
            builder.append(durationHours);
            builder.append(':');
        }
        builder.append(durationMin - TimeUnit.HOURS.toMinutes(durationHours));
        builder.append(':');
        long durationSec = durationSeconds - TimeUnit.MINUTES.toSeconds(durationMin);
        if (durationSec < 10) {
            builder.append('0');
        }
        builder.append(durationSec);
        return builder.toString();
    }

    public void setPermissionState(boolean permissionRequired) {
        this.permissionRequired = permissionRequired;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        if (permissionRequired) {
            return R.layout.thumbnail_permission;
        }
        if (thumbnails.isEmpty()) {
            return R.layout.thumbnail_empty;
        }
        if (position < thumbnails.size()) {
            return thumbnails.get(position).getId();
        }
        return R.layout.thumbnail_open_allmedia;
    }

    @Override
    public int getItemViewType(int position) {
        if (permissionRequired) {
            return R.layout.thumbnail_permission;
        }
        if (thumbnails.isEmpty()) {
            return R.layout.thumbnail_empty;
        }
        // The footer sits one past the last thumbnail, in the extra slot that getItemCount adds.
        if (position == thumbnails.size()) {
            return R.layout.thumbnail_open_allmedia;
        }
        return R.layout.thumbnail_item;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() == R.layout.thumbnail_item) {
            ((ThumbnailViewHolder) holder).thumbnailView.setImageDrawable(null); // Clear scaled image from memory
        }
    }

    @Override
    public int getItemCount() {
        if (permissionRequired) {
            return 1;
        } else {
            // Null means nothing is loaded yet, so the list is empty; otherwise one extra slot
            // holds either the empty tile or the footer.
            return thumbnails == null ? 0 : thumbnails.size() + 1;
        }
    }

    public void notifyItemChecked(int position) {
        // The "checked" payload makes onBindViewHolder refresh only the check box.
        notifyItemChanged(position, "checked");
    }

    /**
     * The presenter removes the item from the shared list before calling this, so the item count
     * already agrees when RecyclerView asks.
     */
    public void onItemRemoved(int position) {
        notifyItemRemoved(position);
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View clickableView;
        FooterViewHolder(View itemView) {
            super(itemView);
            // If the inflated tile has no clickable_view, the tile gets no click handling.
            this.clickableView = itemView.findViewById(R.id.clickable_view);
            if (clickableView != null) {
                clickableView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The holder's view type tells which tile was clicked; the empty tile has no case and
            // does nothing.
            switch (getItemViewType()) {
                case R.layout.thumbnail_open_allmedia:
                    listener.confirmSelection();
                    break;
                case R.layout.thumbnail_permission:
                    listener.requestPermission();
                    break;
            }
        }
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ScalingImageView thumbnailView;
        private AspectRatioFrameLayout aspectLayout;
        private CheckableView checkBox;
        private View videoIcon;
        private TextView durationView;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = (ScalingImageView) itemView.findViewById(R.id.thumbnail);
            this.checkBox = (CheckableView) itemView.findViewById(R.id.folder_foreground);
            this.aspectLayout = (AspectRatioFrameLayout) itemView.findViewById(R.id.aspect_layout);
            this.videoIcon = itemView.findViewById(R.id.video_icon);
            this.durationView = (TextView) itemView.findViewById(R.id.video_duration);
            this.thumbnailView.enableScaling();

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be NO_POSITION while a removal or rebind is pending; such clicks
            // are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.toggleSelection(position);
            }
        }

        public AspectRatioFrameLayout getAspectLayout() {
            return aspectLayout;
        }

        public ScalingImageView getThumbnailView() {
            return thumbnailView;
        }
    }


}
