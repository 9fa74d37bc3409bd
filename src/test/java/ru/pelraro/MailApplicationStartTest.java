/*
 * Starts the real application under Robolectric and checks what its start-up leaves behind. It
 * checks that every type in LOCATED resolves through the Locator, that an account manager wrapper
 * exists, and that ArbiterProvider and CommandExecutorHolder give the same object. A second test
 * asks the default image cache for a file thumbnail and expects a placeholder bitmap at once.
 */
package ru.pelraro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.appwall.AppWallController;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.filemanager.thumbnail.ThumbnailDrawable;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.fragments.mailbox.ActionsFactory;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.mailbox.ViewFactory;
import ru.pelraro.fragments.tutorial.TutorialManager;
import ru.pelraro.mailapp.navigation.AutogenTokenProvider;
import ru.pelraro.mailapp.navigation.Navigator;
import ru.pelraro.mailapp.promohighlight.HighlightStore;
import ru.pelraro.mailapp.subscription.SubscriptionInfo;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandExecutorHolder;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.InitializedDataManager;
import ru.pelraro.util.BetaStateProvider;
import ru.pelraro.util.ConfigParams;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoadListener;
import ru.pelraro.util.bitmapfun.upgrade.LoadingImages;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.scheduling.JobDispatcher;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;

@RunWith(RobolectricTestRunner.class)
public class MailApplicationStartTest {

    /** Every type the code locates. */
    private static final Class<?>[] LOCATED = {
            ActivityLifecycleHandler.class, ArbiterProvider.class, AnalyticsTracker.class,
            AttachStorageManager.class, InitializedDataManager.class, InitConfigurationManager.class,
            ConfigParams.class, BetaStateProvider.class, ConfigurationRepository.class,
            LoadMailsCommandFactory.class, CommonDataManager.class, ImageLoaderRepository.class,
            LicenseAgreementManager.class, PinValidationService.class, ConnectionClassManager.class,
            BroadcastConnectionManager.class, SpeedTestConnectionManager.class, FacebookConnectionManager.class,
            SignalIndicatorManager.class, AppWallController.class, Navigator.class, AutogenTokenProvider.class,
            HighlightStore.class, SubscriptionInfo.class, SendMessageProgressHolder.class,
            ReadinessNotifier.class, PushMessagesTransport.class, PushUpdater.class, JobDispatcher.class,
            EventFactory.class, PerformanceMonitor.class, ActionsFactory.class, TutorialManager.class,
            MediaStoreThumbnails.class, ViewFactory.class, SafetyNetVerifier.class
    };

    /**
     * Each type's name is the assertion message, so a failure names the type that did not resolve;
     * the first failure stops the loop.
     */
    @Test
    public void everyStepRanAndTheLocatedServicesResolve() {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Locator locator = Locator.from(app);
        for (Class<?> type : LOCATED) {
            assertNotNull(type.getName(), locator.locate(type));
        }
        // The wrapper is checked apart from the list, because it is reached through the
        // application rather than the locator.
        assertNotNull(app.getAccountManagerWrapper());
        // Commands started through the holder and through the locator share one arbiter.
        assertSame(ArbiterProvider.getArbiter(app), CommandExecutorHolder.getInstance());
    }

    @Test
    public void theDefaultImageCacheShowsThePlaceholderWhileAThumbnailLoads() {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // shown is final so the anonymous listener can add to it.
        final List<Bitmap> shown = new ArrayList<>();
        // Asks for a 64 by 64 thumbnail of a file path; only onLoadingStarted records anything.
        ImageLoaderRepository.from(app).getDefaultCache().loadFileThumbnail("/sdcard/Download/photo.jpg", new ImageLoadListener(null) {
            @Override
            public void onLoadingStarted(LoadingImages.PlaceholderDrawable drawable) {
                shown.add(drawable.getBitmap());
            }

            @Override
            public void onImageLoaded(ThumbnailDrawable drawable) {
            }
        }, 64, 64, app);
        // This is checked with no looper idling, so the placeholder must be delivered during
        // loadFileThumbnail itself; if onLoadingStarted was not called, get(0) throws and the test
        // fails.
        assertNotNull(shown.get(0));
    }
}
