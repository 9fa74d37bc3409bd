/*
 * An immutable holder that the plate mappers fill. Each listener getter builds a fresh click
 * listener on every call, forwarding clicks to the presenter given at construction: left, right,
 * or skip for the close button.
 */
package ru.pelraro.presentation;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * What a plate view shows: text, image (resource or URL) and up to two buttons wired to the
 * presenter; the close button skips the plate.
 */
public class PlateViewModel {

    private final String mText;
    /**
     * The custom and unknown mappers pass 0 here.
     */
    @DrawableRes
    private final int mImageResId;
    @Nullable
    private final String mImageUrl;
    /**
     * The default mapper passes null for the left button. The custom mapper passes null when the
     * server gave no disagree button.
     */
    @Nullable
    private final String mLeftButtonText;
    @Nullable
    private final String mRightButtonText;
    private final boolean mCloseVisible;
    private final PlatePresenter mPresenter;

    public PlateViewModel(String text, @DrawableRes int imageResId, @Nullable String imageUrl,
                          @Nullable String leftButtonText, @Nullable String rightButtonText,
                          boolean closeVisible, PlatePresenter presenter) {
        mText = text;
        mImageResId = imageResId;
        mImageUrl = imageUrl;
        mLeftButtonText = leftButtonText;
        mRightButtonText = rightButtonText;
        mCloseVisible = closeVisible;
        mPresenter = presenter;
    }

    public String getText() {
        return mText;
    }

    @DrawableRes
    public int getImageResId() {
        return mImageResId;
    }

    @Nullable
    public String getImageUrl() {
        return mImageUrl;
    }

    @Nullable
    public String getLeftButtonText() {
        return mLeftButtonText;
    }

    @Nullable
    public String getRightButtonText() {
        return mRightButtonText;
    }

    public boolean isCloseVisible() {
        return mCloseVisible;
    }

    public View.OnClickListener getLeftClickListener() {
        // Each call returns a new listener object; all of them call the same presenter.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onLeftAction();
            }
        };
    }

    public View.OnClickListener getRightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onRightAction();
            }
        };
    }

    public View.OnClickListener getCloseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onSkipAction();
            }
        };
    }
}
