/*
 * Picks a square avatar size for account items by comparing the current item count with an integer
 * limit resource, and writes that size into each given layout params. The count is read through
 * ItemCountSource on every check, so the size follows the live count rather than one captured at
 * construction.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.my.mail.R;

/**
 * Help to set correct account avatar size by accounts count
 */
public class AccountAvatarSizeHelper {

    private final ItemCountSource itemCountSource;
    private final Context context;

    public AccountAvatarSizeHelper(ItemCountSource itemCountSource, Context context) {
        this.itemCountSource = itemCountSource;
        // Only the application context is kept, so a short-lived context passed in is not retained
        // by the helper.
        this.context = context.getApplicationContext();
    }

    void applySize(ViewGroup.LayoutParams ... params) {

        Resources resources = context.getResources();
        for (ViewGroup.LayoutParams lParams : params) {
            // Example with a limit of 4: 4 items get the limit size, 3 get the default size, and 5
            // get the overscroll size. Width and height always get the same value.
            if (getItemCount() == getOverscrollLimit(context)) {
                lParams.width = resources.getDimensionPixelSize(R.dimen.account_avatar_size_limit);
                lParams.height = resources.getDimensionPixelSize(R.dimen.account_avatar_size_limit);
            } else if (getItemCount() < getOverscrollLimit(context) ){
                lParams.width = resources.getDimensionPixelSize(R.dimen.account_avatar_size_default);
                lParams.height = resources.getDimensionPixelSize(R.dimen.account_avatar_size_default);
            } else if (getItemCount() > getOverscrollLimit(context)) {
                lParams.width = resources.getDimensionPixelSize(R.dimen.account_avatar_size_overscroll);
                lParams.height = resources.getDimensionPixelSize(R.dimen.account_avatar_size_overscroll);
            }
        }
    }

    public int getItemCount() {
        return itemCountSource.getItemCount();
    }

    private int getOverscrollLimit(Context context) {
        return context.getResources().getInteger(R.integer.account_avatar_overscroll_limit);
    }
}
