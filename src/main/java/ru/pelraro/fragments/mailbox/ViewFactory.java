/*
 * Factory for the components the mailbox UI builds: the mailbox view, a file picker, the abandoned
 * cart plate, the receipt presenter and the tutorial presenter. Each one is built only from the
 * callbacks, state and context passed in, so implementations decide which concrete classes to
 * return.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePicker;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePickerConfig;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlate;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptPresenter;
import ru.pelraro.fragments.tutorial.TutorialHost;
import ru.pelraro.fragments.tutorial.TutorialPresenter;
import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;

public interface ViewFactory {
    /**
     * These arguments match those a MailboxPresenter is built from, apart from the event factory.
     */
    MailboxScreenView createMailboxView(AccessibilityErrorDelegate errorDelegate,
                                   MailboxScreenView.MailboxViewListener listener,
                                   NavDrawerDataSourceProvider dataSourceProvider);

    FilePicker createFilePicker(FilePickerConfig config,
                                FilePicker.FilePickerCallback callback,
                                FilePicker.FilePickerState state,
                                FilePicker.FilePickerOptions options);

    AbandonedCartPlate createAbandonedCartPlate(AbandonedCartPlate.AbandonedCartData cartData,
                                                AbandonedCartPlate.AbandonedCartListener listener,
                                                Context context);

    ReceiptPresenter createReceiptPresenter(ReceiptPresenter.ReceiptActionCallbacks actionCallbacks,
                                            ReceiptPresenter.ReceiptInfoProvider cardHelper,
                                            Context context);

    TutorialPresenter createTutorial(TutorialPresenter.TutorialView fragment,
                                     TutorialStateChecker stateChecker,
                                     TutorialHost tutorialHost);
}
