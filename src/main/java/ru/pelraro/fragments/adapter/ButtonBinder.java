package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;

/**
 * Sets a label banner's button text and click listener. withText must be called first, or text
 * resource 0 is passed.
 */
public class ButtonBinder implements BannerBinder<BannersAdapter.LabelBannerHolder> {

    @StringRes
    private int textRes;
    private View.OnClickListener clickListener;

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
        // Without a listener of its own the button keeps the one the ad registered on it.
        if (clickListener != null) {
            holder.ctaView.setOnClickListener(clickListener);
        }
    }

}
