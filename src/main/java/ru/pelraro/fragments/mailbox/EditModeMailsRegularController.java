package ru.pelraro.fragments.mailbox;

import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;

/**
 * Message controller of a regular folder list: it works in thread mode when the user has threads
 * on.
 */
public class EditModeMailsRegularController extends MailsEditModeController {

    protected EditModeMailsRegularController(MailsAbstractFragment messageFragment) {
        super(messageFragment);
    }

    protected EditModeMailsRegularController(MailsAbstractFragment messageFragment,
                                             MoveCompleteDialogAbstractFactory moveCompleteDialogFactory) {
        super(messageFragment, moveCompleteDialogFactory);
    }

    @Override
    protected boolean isThreadMode() {
        return getFragment().isThreadsEnabled();
    }
}
