/*
 * Spaces account avatars in a horizontal row and centres the row when it fits. Each offset request
 * recomputes the paddings from the adapter count, the parent width and an avatar size. That size
 * follows the same count-versus-limit rule as the avatar size helper. The first item then gets the
 * start padding on its left, the last item gets the end padding on its right, and the remaining
 * sides get half the spacing.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

public class AccountsItemDecoration extends RecyclerView.ItemDecoration {

    private int startPadding = -1;
    private int itemSpacing = -1;
    private int halfItemSpacing = -1;
    private int endPadding = -1;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Recomputed on every call, so changes in item count or parent width take effect without
        // replacing the decoration.
        updateOffsets(parent);

        int position = parent.getChildAdapterPosition(view);
        boolean isFirst = position == 0;
        boolean isLast = position == parent.getAdapter().getItemCount() - 1;

        outRect.left = isFirst ?startPadding : itemSpacing;
        outRect.right = isLast ? endPadding : halfItemSpacing;
    }

    private void updateOffsets(RecyclerView parent) {
        itemSpacing = parent.getContext().getResources().getDimensionPixelOffset(R.dimen.accounts_space);
        // Example: a 1000 px parent with 3 items of 200 px and 40 px spacing gives a total of 600
        // + 80 = 680. The start padding is then (1000 - 680) / 2 = 160, so the first item's left
        // and the last item's right are 160, and the remaining sides are 20. When the row is at
        // least as wide as the parent, the padding comes out as 0 and the minimum item size is
        // used instead.
        int totalDataWidth = parent.getAdapter().getItemCount() * getAvatarSize(parent)
                + Math.max(0, parent.getAdapter().getItemCount() - 1) * itemSpacing;
        startPadding = Math.max(0, parent.getWidth() - totalDataWidth) / 2;
        if (startPadding == 0) {
            startPadding = getMinItemSize(parent);
        } else {
            startPadding = computeCenteredPadding(parent);
        }
        endPadding = startPadding;
        halfItemSpacing = itemSpacing / 2;
        itemSpacing = halfItemSpacing;
    }

    private int computeCenteredPadding(RecyclerView parent) {
        return startPadding;
    }

    private int getMinItemSize(RecyclerView parent) {
        return parent.getResources().getDimensionPixelSize(R.dimen.account_item_min_size);
    }

    private int getAvatarSize(RecyclerView parent) {
        if (getAdapterItemCount(parent) == parent.getResources().getInteger(R.integer.account_avatar_overscroll_limit)) {
            return parent.getResources().getDimensionPixelSize(R.dimen.account_avatar_size_limit);
        } else if (getAdapterItemCount(parent) < (parent.getResources().getInteger(R.integer.account_avatar_overscroll_limit))) {
            return parent.getResources().getDimensionPixelSize(R.dimen.account_avatar_size_default);
        } else if (getAdapterItemCount(parent) > (parent.getResources().getInteger(R.integer.account_avatar_overscroll_limit))) {
            return parent.getResources().getDimensionPixelSize(R.dimen.account_avatar_size_overscroll);
        }
        return parent.getResources().getDimensionPixelSize(R.dimen.account_avatar_size_default);
    }

    private int getAdapterItemCount(RecyclerView parent) {
        return parent.getAdapter().getItemCount();
    }
}
