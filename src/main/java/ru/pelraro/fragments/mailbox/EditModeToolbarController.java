/*
 * In init() the toolbar view listens to its own clicks and the counter passes its clicks to the
 * selection controller's listener. Counter, title and icon are then made clickable.
 */
package ru.pelraro.fragments.mailbox;

public class EditModeToolbarController extends MailboxInitializer {

	public EditModeToolbarController(MessageMenuFragment aFragment) {
		super(aFragment);
	}
	
	@Override
	public void init() {
		host.getToolbarView().setOnClickListener(host.getToolbarView());
		host.getCounterView().setOnClickListener(host.getSelectionController().getOnClickListener());
		host.getCounterView().setClickable(true);
		host.getTitleView().setClickable(true);
		host.getIconView().setClickable(true);
	}

}
