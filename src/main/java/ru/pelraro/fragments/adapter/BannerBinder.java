/*
 * Fills one kind of banner holder, whose class T fixes.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

public interface BannerBinder<T extends BannersAdapter.BannerHolder> {
    void bind(@NonNull T holder);
}
