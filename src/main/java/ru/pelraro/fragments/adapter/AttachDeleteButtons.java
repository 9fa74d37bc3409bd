/*
 * Wires the delete button inside an attachment row. bindDeleteButton finds the button in the
 * holder's item view, gives it a three-layer icon and a larger touch area, and attaches a listener
 * that reports the holder's current adapter position to the ItemListener. inflateDeleteButton adds
 * the button layout into a parent.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.my.mail.R;

import ru.pelraro.uikit.utils.TouchDelegateUtils;

class AttachDeleteButtons {

    public static <T extends RecyclerView.ViewHolder> View bindDeleteButton(T holder, AttachAdapter.ItemListener callback) {
        ImageButton deleteButton = (ImageButton) holder.itemView.findViewById(R.id.attachment_delete_btn);
        // The listener reads the position at click time, not at bind time, so a row that moved
        // after binding still reports where it is now.
        deleteButton.setOnClickListener(new PositionClickListener<>(holder, callback));
        deleteButton.setImageDrawable(createDeleteDrawable(deleteButton.getContext()));
        final Resources res = deleteButton.getResources();
        TouchDelegateUtils.expandTouchArea(deleteButton, res.getDimensionPixelSize(R.dimen.attach_delete_expand_tap_area));
        return deleteButton;
    }

    public static ViewGroup inflateDeleteButton(ViewGroup parent) {
        // With a non-null root, the two-argument inflate attaches the layout to parent and returns
        // parent itself, so the result is the parent, not the inflated button.
        return (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_item_close_button, parent);
    }

    private static Drawable createDeleteDrawable(Context context) {
        // LayerDrawable draws layers in array order, so the focused layer is at the bottom and the
        // delete glyph is on top.
        final Drawable[] layers = new Drawable[]{
                context.getDrawable(R.drawable.ic_compose_attach_delete_focused),
                context.getDrawable(R.drawable.ic_compose_attach_delete_bg),
                context.getDrawable(R.drawable.ic_compose_attach_delete)
        };
        return new LayerDrawable(layers);
    }

    private static class PositionClickListener<T extends RecyclerView.ViewHolder> implements View.OnClickListener {

        private final T holder;

        private final AttachAdapter.ItemListener callback;

        public PositionClickListener(T holder, AttachAdapter.ItemListener callback) {
            this.holder = holder;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            int position = holder.getAdapterPosition();
            // NO_POSITION comes back while the holder has no place in the adapter, for example
            // after its item was removed; such clicks are dropped.
            if (position != RecyclerView.NO_POSITION) {
                callback.onItemClick(position);
            }
        }
    }
}
