/*
 * Loads the ads of several app-wall sections at once and blocks until each ad has reported either
 * a load or no ad. It then turns every section that received banners into an AppwallSection ready
 * for display. The command runs on the executor named ADVERTISING. One listener per ad counts down
 * a single shared latch.
 */
package ru.pelraro.appwall;

import android.content.Context;
import android.support.annotation.NonNull;

import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "LoadMyTargetAdsCommand")
public class LoadMyTargetAdsCommand extends Command {

    private static final Log log = Log.getLog(LoadMyTargetAdsCommand.class);
    private final Context context;
    private List<AdWallSection> sections;

    public LoadMyTargetAdsCommand(Context context, List<AdWallSection> sections) {
        super(null);
        this.context = context;
        this.sections = sections;
    }

    /**
     * Counts the latch down on either terminal callback, load or no-ad, so the waiting thread
     * wakes once every ad has answered; clicks and dialog dismissal are ignored.
     */
    private static class LoadLatchListener implements NativeAppwallAd.AppwallAdListener {
        private final CountDownLatch latch;

        LoadLatchListener(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onLoad(NativeAppwallAd ad) {
            latch.countDown();
        }

        @Override
        public void onNoAd(String reason, NativeAppwallAd ad) {
            latch.countDown();
        }

        @Override
        public void onClick(NativeAppwallBanner banner, NativeAppwallAd ad) {
        }

        @Override
        public void onDismissDialog(NativeAppwallAd ad) {
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("ADVERTISING");
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        return loadAds(executors);
    }

    protected List<AppwallSection> loadAds(CommandExecutors executors) {
        final List<AppwallSection> result = new ArrayList<>();
        // The latch holds one count per section, so an empty list gives a zero latch, await
        // returns at once, and the result is empty. Each listener is set before its load call so
        // that callbacks reach the latch.
        CountDownLatch latch = new CountDownLatch(sections.size());
        for (AdWallSection section : sections) {
            section.getAd().setListener(new LoadLatchListener(latch));
            section.getAd().load();
        }
        try {
            // Waits with no timeout until every ad has called back. If the thread is interrupted,
            // the wait ends early and the interrupt is swallowed, so ads that are still loading
            // are read as they stand.
            latch.await();
        } catch (InterruptedException ignored) {
        }

        log.d("Loaded sections " + sections.size());
        for (AdWallSection section : sections) {
            List<NativeAppwallBanner> banners = section.getAd().getBanners();
            // Sections with no banners are left out, so the returned list can be shorter than
            // sections.
            if (banners.size() == 0) {
                continue;
            }

            AppwallSection appwallSection = new AppwallSection(section.getSlot());
            appwallSection.setTitle(section.getTitle(context));

            for (NativeAppwallBanner banner : banners) {
                // Highlighting is switched on for the whole section if any one banner asks for it,
                // and nothing switches it off again.
                if (banner.isRequireCategoryHighlight()) {
                    appwallSection.setHighlightEnabled(true);
                }

                // Sub-item banners go to the highlighted list and the rest go to the main list,
                // each keeping the banner order.
                if (banner.isSubItem()) {
                    appwallSection.addHighlightedBanner(banner);
                } else {
                    appwallSection.addBanner(banner);
                }
            }

            result.add(appwallSection);
        }

        return result;
    }
}
