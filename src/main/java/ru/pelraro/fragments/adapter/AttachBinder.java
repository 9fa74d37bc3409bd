/*
 * Binds attachment rows: it sets the row's tag, text fields and default icon, resets the thumbnail
 * cell, then hands the item to an AttachThumbnailDispatcher that loads a preview into the holder
 * through an AttachThumbnailCallback. The tag set here is the attachment id that AttachViewHelper
 * checks later. Money transfer rows get only the tag and their id as the name.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;

/**
 * Fills attachment rows: name, size, icon and the thumbnail the dispatcher picks by the file's kind
 * and loads with the account's image loader.
 */
public class AttachBinder {

    private final Context mContext;
    private final AttachThumbnailDispatcher mDispatcher;
    /**
     * Sizes from resources, read once: the preview is asked for at the maximum width and the row
     * height, and the cell starts at the minimum width.
     */
    private final int mThumbWidth;
    private final int mThumbHeight;
    private final int mMinWidth;

    public AttachBinder(Context context, ImageLoader loader) {
        mContext = context;
        mDispatcher = new AttachThumbnailDispatcher(loader);
        mThumbWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_max_width);
        mThumbHeight = context.getResources().getDimensionPixelOffset(R.dimen.attachment_height);
        mMinWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_min_width);
    }

    public void bindAttach(AttachHolder holder, AttachInformation item) {
        // The id tag lets AttachViewHelper tell whether a recycled row still shows this
        // attachment.
        holder.itemView.setTag(item.getId());
        // A layout may lack the name or size view, in which case findViewById left the field null.
        if (holder.name != null) {
            holder.name.setText(item.getFullName());
        }
        if (holder.size != null) {
            holder.size.setText(Formatter.formatShortFileSize(mContext, item.getFileSizeInBytes()));
        }
        // Cleared first so a reused row never shows the previous attachment's picture while the
        // new one loads.
        holder.thumbnail.setImageDrawable(null);
        // A reused cell puts back what an earlier picture's preview changed (AttachThumbnailCallback),
        // and takes no preview still on its way for that picture.
        ImageLoader.forget(holder.thumbnail);
        holder.thumbnail.setBackground(null);
        holder.icon.setImageResource(R.drawable.ic_attach_file);
        // Each bind puts the cell back to the minimum width and the row height.
        holder.bigThumbnailContainer.setLayoutParams(new RelativeLayout.LayoutParams(mMinWidth, mThumbHeight));
        // Height is passed before width.
        mDispatcher.loadThumbnail(item, new AttachThumbnailCallback(mContext, holder), mContext, mThumbHeight, mThumbWidth);
    }

    public void bindMoneyAttach(MoneyAttachHolder holder, AttachMoneyViewModel model) {
        holder.itemView.setTag(model.getId());
        if (holder.name != null) {
            // The money row shows its id as its name.
            holder.name.setText(model.getId());
        }
    }

    /**
     * Common part of an attachment row: the thumbnail, the icon and the text fields.
     */
    public static class BaseAttachHolder extends RecyclerView.ViewHolder {
        public final AutoRotateImageView thumbnail;
        public final ImageView icon;
        public final TextView name;
        public final TextView size;
        public final View thumbnailLayout;
        public final View bigThumbnailContainer;

        public BaseAttachHolder(View root) {
            super(root);
            thumbnail = (AutoRotateImageView) root.findViewById(R.id.attachment_thumbnail);
            icon = (ImageView) root.findViewById(R.id.icon);
            name = (TextView) root.findViewById(R.id.name);
            size = (TextView) root.findViewById(R.id.description);
            thumbnailLayout = root.findViewById(R.id.thumbnail);
            // Both fields refer to the same view.
            bigThumbnailContainer = thumbnailLayout;
        }
    }

    public static class AttachHolder extends BaseAttachHolder {
        public AttachHolder(View root) {
            super(root);
        }
    }

    public static class MoneyAttachHolder extends BaseAttachHolder {
        public MoneyAttachHolder(ViewGroup root, final AttachAdapter.ItemListener listener) {
            super(root);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION while the row is being removed or not yet laid out; such taps
                    // are dropped.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position);
                    }
                }
            });
        }
    }
}
