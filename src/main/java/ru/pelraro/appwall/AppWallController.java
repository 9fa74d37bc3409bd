/*
 * Contract for loading app-wall ad sections and for forwarding banner clicks and impressions to
 * the ad of a given slot. Load results arrive through a DataManager callback that yields a
 * SectionsCallback, whose list argument may be null.
 */
package ru.pelraro.appwall;

import android.support.annotation.Nullable;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.List;

import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.content.DataManager;

public interface AppWallController {

    void reload();

    void handleSlotBannerClick(int slot, NativeAppwallBanner banner);

    void loadAll(DataManager.Callback<SectionsCallback> cb);

    void loadSection(int slot, DataManager.Callback<SectionsCallback> cb);

    void handleSlotBannerShow(int slot, NativeAppwallBanner banner);

    interface SectionsCallback {
        void onSectionsLoaded(@Nullable List<AppwallSection> sections);
    }
}
