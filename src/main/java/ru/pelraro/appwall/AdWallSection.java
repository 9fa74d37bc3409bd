/*
 * Pairs one configured app-wall section with the ad object that loads its banners, and supplies
 * the slot number and a display title for it. Two instances are equal when their sections have the
 * same slot, so equals and hashCode treat the slot as the identity.
 */
package ru.pelraro.appwall;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;
import com.my.target.nativeads.NativeAppwallAd;

import ru.pelraro.mailbox.content.Configuration;

public class AdWallSection {

    private final Configuration.AppWallSection section;
    private final NativeAppwallAd ad;

    public AdWallSection(Configuration.AppWallSection section, NativeAppwallAd ad) {
        this.section = section;
        this.ad = ad;
    }

    public int getSlot() {
        return section.getSlot();
    }

    /**
     * The title falls back in order: first the configured name if it is non-empty, then the string
     * resource whose name is the section's resource id in package com.my.mail. If that lookup
     * throws, for example because getIdentifier returned 0, the generic section string is used.
     */
    public String getTitle(Context context) {
        if(!TextUtils.isEmpty(section.getName())) {
            return section.getName();
        }
        try {
            return context.getString(context.getResources().getIdentifier(section.getResId(), "string", "com.my.mail"));
        } catch (Exception e) {
            return context.getString(R.string.adman_wall_section);
        }
    }

    public NativeAppwallAd getAd() {
        return ad;
    }

   @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AdWallSection other = (AdWallSection) o;
        // Only the slot is compared; the ad and the other section fields are ignored, which
        // matches hashCode returning the slot.
        return !(section.getSlot() != other.section.getSlot());
    }

    @Override
    public int hashCode() {
        return section.getSlot();
    }

}
