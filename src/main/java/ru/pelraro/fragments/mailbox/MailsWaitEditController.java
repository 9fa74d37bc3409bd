/*
 * Regular mails edit controller that passes a WaitForActionDialogComplereFactory as its
 * move-complete dialog factory and always reports non-thread mode.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;

public class MailsWaitEditController extends EditModeMailsRegularController {
	protected MailsWaitEditController(MailsAbstractFragment messageFragment) {
		super(messageFragment, new WaitForActionDialogComplereFactory());
	}	
	
	@Override
	protected boolean isThreadMode() {
		return false;
	}
}
