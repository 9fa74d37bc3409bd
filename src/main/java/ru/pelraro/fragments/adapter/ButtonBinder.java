package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

/**
 * Sets a label banner's button text; the button keeps the click listener the ad registered on it.
 * withText must be called first, or text resource 0 is passed.
 */
public class ButtonBinder implements BannerBinder<BannersAdapter.LabelBannerHolder> {

    @StringRes
    private int textRes;

    public static ButtonBinder create() {
        return new ButtonBinder();
    }

    private ButtonBinder() {

    }

    public ButtonBinder withText(@StringRes int textRes) {
        this.textRes = textRes;
        return this;
    }

    @Override
    public void bind(@NonNull BannersAdapter.LabelBannerHolder holder) {
        holder.ctaView.setText(textRes);
    }

}
