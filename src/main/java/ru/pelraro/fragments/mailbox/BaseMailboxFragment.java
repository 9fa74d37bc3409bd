package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.ui.SnackbarHost;

/**
 * Base of the mail list screens that show advertising inside a mailbox (folder and thread lists).
 */
public abstract class BaseMailboxFragment extends BaseAdvertisingFragment {

    /**
     * Loaded mail items go to the receiver of the current list controller.
     */
    @Override
    public MailItemsEventReceiver getReceiver() {
        return getMessagesController().getReceiver();
    }

    /**
     * Snackbars go to the updater of the hosting screen; without one they are not shown here.
     */
    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        if (!(getActivity() instanceof SnackbarHost)) {
            return false;
        }
        ((SnackbarHost) getActivity()).getSnackbarUpdater().show(message);
        return true;
    }
}
