package ru.pelraro.fragments.mailbox.category;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

/**
 * Texts and icon of the dialog that confirms a category change.
 */
public interface CategoryConfirmationViewModel {

    String getMainText();

    String getConfirmationText();

    String getButtonText();

    @DrawableRes
    int getDrawableResId();

    @ColorRes
    int getColorRes();
}
