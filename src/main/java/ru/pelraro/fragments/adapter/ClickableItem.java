package ru.pelraro.fragments.adapter;

import com.my.target.nativeads.banners.NativeAppwallBanner;

/**
 * An app wall banner as a list item, with the slot of the section it came from.
 */
public class ClickableItem {

    public final NativeAppwallBanner banner;
    private final int mSlot;

    public ClickableItem(NativeAppwallBanner banner, int slot) {
        this.banner = banner;
        mSlot = slot;
    }

    public NativeAppwallBanner getBanner() {
        return banner;
    }

    public int getSlot() {
        return mSlot;
    }

    public int getSectionId() {
        return mSlot;
    }
}
