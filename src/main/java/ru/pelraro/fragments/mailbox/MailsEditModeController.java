/*
 * Edit-mode controller for lists of single messages. createEditorFactory looks up each selected
 * adapter id to collect message ids, folder ids and whether any item is a newsletter. It passes
 * these, together with all folders, to a MailsEditorFactory. The remaining overrides supply the
 * mail menu, the toolbar action ids and the undo strings.
 */
package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;

public abstract class MailsEditModeController extends EditModeController {
	protected MailsEditModeController(MailsAbstractFragment messageFragment) {
        super(messageFragment);
	}

	protected MailsEditModeController(MailsAbstractFragment messageFragment,
			MoveCompleteDialogAbstractFactory aMoveCompleteDialogFactory) {
		super(messageFragment,aMoveCompleteDialogFactory);
	}

    /**
     * False until setNewsletter is called. It is passed, together with the per-selection
     * newsletter check, into every operation context built after that.
     */
    private boolean newsletter;

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    @Override
	protected EditorFactory createEditorFactory(String[] selectedItemsIds) {
		// The message id array and the folder id array line up index by index with
		// selectedItemsIds.
		List<MailBoxFolder> allFolders = getFragment().getAllFolders();
		return new EditorFactory.MailsEditorFactory(getMessageIds(selectedItemsIds), allFolders,
                new EditOperationContextImpl(getFolderIds(selectedItemsIds), containsNewsletter(selectedItemsIds), newsletter));
	}

    /**
     * Maps each selected adapter id to the message's own id and keeps the order: [s1, s2] gives
     * [m1.getId(), m2.getId()]. Every id must resolve to a MailMessage, because the found item is
     * dereferenced.
     */
    private String[] getMessageIds(String[] selectedIds) {
        String[] standardForm = new String[selectedIds.length];
        for (int i = 0; i < selectedIds.length; i++) {
            String id = selectedIds[i];
            MailMessage item = getFragment().getAdapter().findItem(MailMessage.class, id);
            standardForm[i] = item.getId();
        }
        return standardForm;
    }

    /**
     * Same lookup as getMessageIds, but as MailItem, collecting each item's folder id; every id
     * must resolve.
     */
    private long[] getFolderIds(String[] selectedIds) {
        long[] result = new long[selectedIds.length];
        for (int i = 0; i < result.length; i++) {
            MailItem item = getFragment().getAdapter().findItem(MailItem.class, selectedIds[i]);
            result[i] = item.getFolderId();
        }
        return result;
    }

    /**
     * Stops at the first newsletter. Ids not found in the adapter are skipped, and an empty
     * selection gives false.
     */
    private boolean containsNewsletter(String[] ids) {
        BaseMailMessagesAdapter<?, ?> adapter = getFragment().getAdapter();
        for (String id : ids) {
            MailItem item = adapter.findItem(MailItem.class, id);
            if (item != null && item.isNewsletter()) {
                return true;
            }
        }
        return false;
    }

	@Override
	protected UndoStringProvider createUndoStringProvider(int operationId) {
		return new MailsUndoStringProvider(operationId);
	}

	@Override
	protected int getMenuResId() {
		// The menu and ids below are the mail variants of the roles that ThreadsEditModeController
		// fills with thread ids.
		return R.menu.mails_edit_mode;
	}

	@Override
	protected int getSubUnflagId() {
		return R.id.toolbar_sub_action_unflag;
	}

	@Override
	protected int getSubFlagId() {
		return R.id.toolbar_sub_action_flag;
	}

	@Override
	protected int getSubUnreadId() {
		return R.id.toolbar_sub_action_unread;
	}

	@Override
	protected int getSubReadId() {
		return R.id.toolbar_sub_action_read;
	}

	@Override
	protected int getUnflagId() {
		return R.id.toolbar_action_unflag;
	}

	@Override
	protected int getFlagId() {
		return R.id.toolbar_action_flag;
	}

	@Override
	protected int getUnreadId() {
		return R.id.toolbar_action_unread;
	}

	@Override
	protected int getReadId() {
		return R.id.toolbar_action_read;
	}

	@Override
	protected int getArchiveId() {
		return R.id.toolbar_action_archive;
	}

	@Override
	protected int getDeleteId() {
		return R.id.toolbar_action_delete;
	}

	@Override
	protected int getUnspamId() {
		return R.id.toolbar_action_unspam;
	}

	@Override
	protected int getSpamId() {
		return R.id.toolbar_action_spam;
	}

	@Override
	protected int getMoveId() {
		return R.id.toolbar_action_move;
	}
}
