/*
 * Keeps one ad-backed section for each slot listed in the app configuration and hands them to the
 * data manager for loading, either all together or one slot at a time. The slot map is filled in
 * the constructor and rebuilt by reload, which replaces every ad object before loading again.
 * Banner clicks and shows are routed to the ad of the named slot. Each ad is created with the
 * account emails as targeting parameters, plus an install campaign id when one is present.
 */
package ru.pelraro.appwall;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Distributors;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "MyTargetAdsManager")
public class MyTargetAdsManager implements AppWallController {

    private static final Log log = Log.getLog(AppwallSection.class);
    private final Context context;
    private final CommonDataManager dataManager;
    /**
     * The map is keyed by slot in configuration order, so loadAll passes the sections in that
     * order. If the configuration repeats a slot, the later section replaces the earlier one but
     * stays at the first position.
     */
    private final Map<Integer, AdWallSection> sectionsBySlot;

    public MyTargetAdsManager(Context context) {
        sectionsBySlot = new LinkedHashMap<>();
        this.context = context.getApplicationContext();
        dataManager = CommonDataManager.from(context);
        addSections(loadConfigSections());
    }

    private List<Configuration.AppWallSection> loadConfigSections() {
        return ConfigurationRepository.from(context).getConfiguration().getAppWallSections();
    }

    /**
     * Clears the map first, so slots dropped from the configuration disappear. Each remaining slot
     * gets a fresh ad whose cache period is 1000*60*60 = 3,600,000 ms.
     */
    private void addSections(List<Configuration.AppWallSection> sections) {
        sectionsBySlot.clear();
        for (Configuration.AppWallSection section : sections) {
            // one hour cache period
            sectionsBySlot.put(section.getSlot(), new AdWallSection(section, createAd(section.getSlot(), 1000 * 60 * 60)));
        }
    }

    /**
     * Applies the targeting params before setting the cache period; the ad is only built here, not
     * loaded.
     */
    private NativeAppwallAd createAd(int slot, long cachePeriodMillis) {
        NativeAppwallAd nativeAppwallAd = new NativeAppwallAd(slot, context);
        applyCustomParams(nativeAppwallAd.getCustomParams());
        nativeAppwallAd.setCachePeriod(cachePeriodMillis);
        return nativeAppwallAd;
    }

    /**
     * Resolves the controller through the application-scoped locator, so the result is whatever
     * AppWallController is registered there.
     */
    public static AppWallController getInstance(Context context) {
        return Locator.from(context.getApplicationContext()).locate(AppWallController.class);
    }

    @Override
    public void reload() {
        addSections(loadConfigSections());
        loadAll(new DataManager.Callback<SectionsCallback>() {
            @Override
            public void handle(DataManager.Call<SectionsCallback> call) {
                call.call(new SectionsCallback() {
                    @Override
                    public void onSectionsLoaded(@Nullable List<AppwallSection> sections) {
                        // one hour cache period
                        for (AdWallSection section : sectionsBySlot.values()) {
                            section.getAd().setCachePeriod(1000 * 60 * 60);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadAll(DataManager.Callback<SectionsCallback> cb) {
        dataManager.loadMyTargetAds(new ArrayList<>(sectionsBySlot.values()), cb);
    }

    @Override
    public void loadSection(int slot, DataManager.Callback<SectionsCallback> cb) {
        // Wraps this slot's single section in a list so that it goes through the same loading path
        // as loadAll.
        ArrayList<AdWallSection> sections = new ArrayList<>();
        sections.add(sectionsBySlot.get(slot));
        dataManager.loadMyTargetAds(sections, cb);
    }

    /**
     * The emails of the com.my.mail accounts are always set, possibly as an empty array; the
     * campaign id is added under its key only when it is non-empty.
     */
    private void applyCustomParams(CustomParams customParams) {
        customParams.setEmails(getAccountEmails());
        String id = getInstallCampaignId();
        if (!TextUtils.isEmpty(id)) {
            customParams.setCustomParam("install_compaign_id", id);
        }
    }

    private static String getInstallCampaignId() {
        return Distributors.getInstallCampaignId();
    }

    /**
     * Copies each account's name into an array of the same length and order; these names are what
     * applyCustomParams passes as emails.
     */
    private String[] getAccountEmails() {
        final Account[] accounts = Authenticator.getAccountManagerWrapper(context).getAccountsByType("com.my.mail");
        String[] res = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            res[i] = accounts[i].name;
        }
        return res;
    }

    @Override
    public void handleSlotBannerClick(int slot, NativeAppwallBanner banner) {
        // Throws NullPointerException if the slot is not configured; the same holds for
        // handleSlotBannerShow.
        sectionsBySlot.get(slot).getAd().handleBannerClick(banner);
    }

    @Override
    public void handleSlotBannerShow(int slot, NativeAppwallBanner banner) {
        sectionsBySlot.get(slot).getAd().handleBannerShow(banner);
    }

}
