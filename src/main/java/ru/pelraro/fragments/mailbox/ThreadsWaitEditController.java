/*
 * Thread edit controller that uses a WaitForActionDialogComplereFactory for its move-complete
 * dialogs.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.EditorFactory;

public class ThreadsWaitEditController extends ThreadsEditModeController {

	protected ThreadsWaitEditController(MailsAbstractFragment messageFragment) {
		super(messageFragment, new WaitForActionDialogComplereFactory());
	}

	@Override
	protected EditorFactory createEditorFactory(String[] selectedItemsIds) {
		return new EditorFactory.ThreadEditorFactory(selectedItemsIds, new EditOperationContextImpl());
	}
}
