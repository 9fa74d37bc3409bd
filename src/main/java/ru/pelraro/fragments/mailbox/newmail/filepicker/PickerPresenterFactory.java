/*
 * Builds the presenters the mailbox screen asks for and wires each one to dependencies resolved
 * once, in the constructor, from the given context. The shared services are the thumbnail source,
 * data manager, a MediaStore observer, thumbnail loader and cache, event factory and tutorial
 * manager. Each create method passes on only the ones its presenter needs. Every file picker made
 * by one factory shares the same observer, loader and cache instances, so state held in those
 * objects is common to all of them. Receipt and abandoned-cart presenters get only what the caller
 * passes in.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.fragments.mailbox.MailboxPresenter;
import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.fragments.mailbox.ViewFactory;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlate;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartViewPresenterImpl;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptPresenter;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptViewPresenterImpl;
import ru.pelraro.fragments.tutorial.TutorialHost;
import ru.pelraro.fragments.tutorial.TutorialManager;
import ru.pelraro.fragments.tutorial.TutorialPresenter;
import ru.pelraro.fragments.tutorial.TutorialPresenterImpl;
import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;
import ru.pelraro.mailbox.cmd.ObserverRegistry;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.Locator;

public class PickerPresenterFactory implements ViewFactory {

    private final MediaStoreThumbnails thumbSource;

    private final CommonDataManager dataManager;

    private final ObserverRegistry<MediaChangeListener> observerRegistry;

    private final AsyncThumbnailLoader thumbnailLoader;

    /**
     * Wraps the image cache taken from the repository's default cache; it is attached to the
     * loader each time a picker is created.
     */
    private final ThumbnailCache thumbCache;
    private final EventFactory eventFactory;
    private final TutorialManager tutorialManager;

    public PickerPresenterFactory(Context context) {
        thumbSource = Locator.from(context).locate(MediaStoreThumbnails.class);
        dataManager = CommonDataManager.from(context);
        // One observer per factory, and it holds only one listener, so a picker that registers
        // replaces the listener of any earlier picker.
        observerRegistry = new MediaStoreObserver(context);
        thumbnailLoader = AsyncThumbnailLoaderImpl.create(context);
        thumbCache = new ThumbnailCache(ImageLoaderRepository.from(context).getDefaultCache().getImageCache());
        eventFactory = Locator.from(context).locate(EventFactory.class);
        tutorialManager = TutorialManager.getInstance(context);
    }

    @Override
    public FilePicker createFilePicker(FilePickerConfig navigator, FilePicker.FilePickerCallback callback, FilePicker.FilePickerState permissionChecker, FilePicker.FilePickerOptions pickerParams) {
        // Set just before each picker is built, so every picker gets the loader with this
        // factory's cache attached.
        thumbnailLoader.setCache(thumbCache);
        return new ThumbnailPickerPresenter(navigator, thumbSource, dataManager, observerRegistry, thumbnailLoader, callback, permissionChecker, pickerParams);
    }

    @Override
    public MailboxScreenView createMailboxView(AccessibilityErrorDelegate accessibilityErrorDelegate, MailboxScreenView.MailboxViewListener mailboxViewListener, NavDrawerDataSourceProvider navDrawerDataSourceProvider) {
        return new MailboxPresenter(accessibilityErrorDelegate, mailboxViewListener, navDrawerDataSourceProvider, eventFactory);
    }

    @Override
    public TutorialPresenter createTutorial(TutorialPresenter.TutorialView tutorialView, TutorialStateChecker tutorialStateChecker, TutorialHost tutorialHost) {
        return new TutorialPresenterImpl(tutorialView, tutorialStateChecker, tutorialHost, tutorialManager);
    }

    @Override
    public ReceiptPresenter createReceiptPresenter(ReceiptPresenter.ReceiptActionCallbacks receiptActionCallbacks, ReceiptPresenter.ReceiptInfoProvider receiptInfoProvider, Context context) {
        return new ReceiptViewPresenterImpl(receiptActionCallbacks, receiptInfoProvider, context);
    }

    @Override
    public AbandonedCartPlate createAbandonedCartPlate(AbandonedCartPlate.AbandonedCartData abandonedCartData, AbandonedCartPlate.AbandonedCartListener cartListener, Context context) {
        return new AbandonedCartViewPresenterImpl(abandonedCartData, cartListener, context);
    }
}
