/*
 * Turns a mail list's edit actions into operation dialogs. Each public operation records its ids
 * in mSelectedIds and gets an EditorFactory from the subclass, or builds one here from meta
 * threads. It then adds a dialog to the fragment's manager, with the fragment as target, and calls
 * a hook that subclasses may override. Menu ids and thread mode come from subclasses, so the one
 * dispatch in onActionItemClicked serves both message and thread lists. Undo listeners come from a
 * fabric built on each call; it logs an undo event tagged with the thread mode.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.AbstractListDialog;
import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MarkCompleteDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamCompleteDialog;
import ru.pelraro.ctrl.dialogs.MarkSpamCompleteDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.ctrl.dialogs.UndoListenerBaseFabric;
import ru.pelraro.ctrl.dialogs.UndoListenerFabric;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Runs the edit operations of a mail list (toolbar in edit mode, quick actions, thread header)
 * on the given ids: builds the editor factory and shows the dialog that performs the operation.
 * Subclasses say whether the ids are messages or threads.
 */
public abstract class EditModeController {

    /**
     * Target folders passed to the move dialog factory and the undo fabric; delete uses
     * REMOVE_FOLDER_ID only when the current folder is the trash.
     */
    private static final long ARCHIVE_FOLDER_ID = 500009L;
    private static final long TRASH_FOLDER_ID = 500002L;
    private static final long REMOVE_FOLDER_ID = -1L;
    private static final long SPAM_FOLDER_ID = 950L;

    /**
     * The fragment supplies the adapter, data manager, folder list and fragment manager, and is
     * the target fragment of every dialog shown here.
     */
    private final MailsAbstractFragment mFragment;
    private final MoveCompleteDialogAbstractFactory mMoveCompleteDialogFactory;
    /**
     * Ids of the operation in progress; the analytics of subclasses count them.
     */
    private String[] mSelectedIds = new String[0];

    /**
     * Uses a default move dialog factory; the two-argument form lets the caller supply it, and
     * move passes it on to the folder picker.
     */
    protected EditModeController(MailsAbstractFragment fragment) {
        this(fragment, new MoveCompleteDialogAbstractFactory());
    }

    protected EditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory moveCompleteDialogFactory) {
        mFragment = fragment;
        mMoveCompleteDialogFactory = moveCompleteDialogFactory;
    }

    /**
     * Builds the factory for plain ids; the private overload falls back to it whenever no meta
     * threads are given.
     */
    protected abstract EditorFactory createEditorFactory(String[] selectedItemsIds);

    /**
     * The int is a count of affected items: ids.length for spam, ids plus meta threads for move,
     * at least 1 for folder moves.
     */
    protected abstract UndoStringProvider createUndoStringProvider(int operationId);

    protected abstract boolean isThreadMode();

    protected abstract int getMenuResId();

    protected abstract int getSubUnflagId();

    protected abstract int getSubFlagId();

    protected abstract int getSubUnreadId();

    protected abstract int getSubReadId();

    protected abstract int getUnflagId();

    protected abstract int getFlagId();

    protected abstract int getUnreadId();

    protected abstract int getReadId();

    protected abstract int getArchiveId();

    protected abstract int getDeleteId();

    protected abstract int getUnspamId();

    protected abstract int getSpamId();

    protected abstract int getMoveId();

    public MailsAbstractFragment getFragment() {
        return mFragment;
    }

    public Context getContext() {
        // A detached fragment has no activity; AnalyticsAware then stops the events of subclasses.
        return mFragment.isAdded() ? mFragment.getActivity() : new AnalyticsAware();
    }

    /**
     * Counts the ids of the last operation, not the adapter's live selection; markItems and
     * moveToBin(List) reset it to zero.
     */
    public int getSelectedItemsCount() {
        return mSelectedIds.length;
    }

    /**
     * Runs the toolbar action with the given menu id on the selected items of the list.
     */
    public boolean onActionItemClicked(int itemId) {
        // An empty selection still reaches the chosen operation, with a zero-length array.
        List<String> selected = mFragment.getAdapter().getSelectedIds();
        String[] ids = selected.toArray(new String[selected.size()]);
        // Checks run in order and the first match wins, so main and sub-menu ids of a mark action
        // lead to the same operation. Marking read clears the unread flag, hence UNREAD_UNSET. An
        // id matching none returns false, meaning the item was not handled here.
        if (itemId == getReadId() || itemId == getSubReadId()) {
            mark(MarkOperation.UNREAD_UNSET, ids);
        } else if (itemId == getUnreadId() || itemId == getSubUnreadId()) {
            mark(MarkOperation.UNREAD_SET, ids);
        } else if (itemId == getFlagId() || itemId == getSubFlagId()) {
            mark(MarkOperation.FLAG_SET, ids);
        } else if (itemId == getUnflagId() || itemId == getSubUnflagId()) {
            mark(MarkOperation.FLAG_UNSET, ids);
        } else if (itemId == getArchiveId()) {
            archive(ids);
        } else if (itemId == getDeleteId()) {
            delete(ids);
        } else if (itemId == getSpamId()) {
            markSpam(ids);
        } else if (itemId == getUnspamId()) {
            markNoSpam(ids);
        } else if (itemId == getMoveId()) {
            // The toolbar move has no meta threads, so the picker works on the ids alone.
            move(Collections.<MetaThread>emptyList(), ids);
        } else {
            return false;
        }
        return true;
    }

    public void mark(MarkOperation operation, String[] ids) {
        mSelectedIds = ids;
        EditorFactory editorFactory = createEditorFactory(ids);
        // The tag names the dialog in the fragment manager; logOperation is empty here and runs
        // after the dialog is queued.
        showDialog(MarkCompleteDialog.newInstance(editorFactory, operation), "MarkComplete");
        logOperation(operation, editorFactory);
    }

    public void markItems(MarkOperation operation, List<MetaThread> metaThreads) {
        // Meta threads carry the items, so no ids are recorded; an empty meta list yields a
        // factory built from zero ids.
        mSelectedIds = new String[0];
        EditorFactory editorFactory = createEditorFactory(metaThreads, mSelectedIds);
        showDialog(MarkCompleteDialog.newInstance(editorFactory, operation), "MarkComplete");
        logOperation(operation, editorFactory);
    }

    public void archive(String[] ids) {
        mSelectedIds = ids;
        // The hook runs once the dialog is queued, not when the operation finishes.
        moveToFolder(createEditorFactory(ids), ARCHIVE_FOLDER_ID, EntityAction.ARCHIVE);
        onArchive();
    }

    public void moveToBin(String[] ids) {
        mSelectedIds = ids;
        moveToFolder(createEditorFactory(ids), TRASH_FOLDER_ID, EntityAction.REMOVE);
        onMoveToBin();
    }

    public void moveToBin(List<MetaThread> metaThreads) {
        mSelectedIds = new String[0];
        moveToFolder(createEditorFactory(metaThreads, mSelectedIds), TRASH_FOLDER_ID, EntityAction.REMOVE);
        onMoveToBin();
    }

    /**
     * Outside the trash the ids move to it, as the read screen's delete does; in the trash they are
     * removed for good (the folder id -1 is where the editor removes to).
     */
    public void delete(String[] ids) {
        if (!ContextualMailBoxFolder.isTrash(mFragment.getDataManager().getCurrentFolderId())) {
            moveToBin(ids);
            return;
        }
        mSelectedIds = ids;
        moveToFolder(createEditorFactory(ids), REMOVE_FOLDER_ID, EntityAction.REMOVE_FROM_TRASH);
        onDelete();
    }

    public void markSpam(String[] ids) {
        mSelectedIds = ids;
        EditorFactory editorFactory = createEditorFactory(ids);
        // The undo text counts ids.length; the undo listener is the fabric's one for the spam
        // folder, whereas markNoSpam takes getNotSpamListener instead of a folder listener.
        BaseAccessDialog dialog = MarkSpamCompleteDialog.newInstance(editorFactory,
                createUndoStringProvider(ids.length), getUndoFabric().getForFolder(SPAM_FOLDER_ID));
        // The request code is derived from the action and the factory's entity, so the fragment's
        // result tells which operation and which entity kind finished.
        dialog.setTargetFragment(mFragment, EntityAction.SPAM.getCode(editorFactory.getEntity()));
        showDialog(dialog, "MarkSpam");
        onMarkSpam();
    }

    public void markNoSpam(String[] ids) {
        mSelectedIds = ids;
        EditorFactory editorFactory = createEditorFactory(ids);
        BaseAccessDialog dialog = MarkNoSpamCompleteDialog.newInstance(editorFactory,
                createUndoStringProvider(ids.length), getUndoFabric().getNotSpamListener());
        dialog.setTargetFragment(mFragment, EntityAction.UNSPAM.getCode(editorFactory.getEntity()));
        showDialog(dialog, "MarkNoSpam");
        onMarkNotSpam();
    }

    /**
     * Lets the user pick the target folder; meta threads go along with the ids when given.
     */
    public void move(List<MetaThread> metaThreads, String[] ids) {
        mSelectedIds = ids;
        EditorFactory editorFactory = createEditorFactory(metaThreads, ids);
        // The undo count adds both sources: 3 ids and 2 meta threads give 5. The move dialog
        // factory is handed on to the picker.
        AbstractListDialog dialog = AbstractListDialog.newInstance(R.string.action_move_to_folder, editorFactory,
                getUndoFabric(), createUndoStringProvider(ids.length + metaThreads.size()), mMoveCompleteDialogFactory);
        dialog.setTargetFragment(mFragment, EntityAction.MOVE.getCode(editorFactory.getEntity()));
        showDialog(dialog, "FOLDER_SELECTION_DIALOG");
        onMove();
    }

    /**
     * Reloads the folder the ids live in.
     */
    public void refresh(long folderId, String[] ids) {
        // Records the ids as the current operation's, though only a folder sync is started.
        mSelectedIds = ids;
        mFragment.getDataManager().syncFolderMessages(folderId);
    }

    protected void onMarkNotSpam() {
    }

    protected void onMarkSpam() {
    }

    protected void onArchive() {
    }

    protected void onMove() {
    }

    protected void onMoveToBin() {
    }

    protected void onDelete() {
    }

    void logOperation(MarkOperation operation, EditorFactory editorFactory) {
    }

    /**
     * With meta threads, the ids go into exactly one of the two lists: in thread mode they are
     * thread ids and the message list is empty, otherwise the reverse. For example, ids {a, b}
     * outside thread mode give messages [a, b] and threads []. The ArrayList copy detaches the
     * list from the caller's array.
     */
    private EditorFactory createEditorFactory(@NonNull List<MetaThread> metaThreads, String[] ids) {
        if (metaThreads.isEmpty()) {
            return createEditorFactory(ids);
        }
        List<String> idList = new ArrayList<>(Arrays.asList(ids));
        List<String> none = Collections.emptyList();
        return new EditorFactory.CommonEditorFactory(new EditOperationContextImpl(),
                isThreadMode() ? none : idList, isThreadMode() ? idList : none, metaThreads, mFragment.getAllFolders());
    }

    /**
     * Math.max keeps the undo count at least 1, so a factory reporting 0 items still gets text for
     * one.
     */
    private void moveToFolder(EditorFactory editorFactory, long folderId, EntityAction action) {
        BaseAccessDialog dialog = mMoveCompleteDialogFactory.createMoveCompleteDialog(folderId, editorFactory,
                createUndoStringProvider(Math.max(editorFactory.getCount(), 1)), getUndoFabric().getForFolder(folderId));
        dialog.setTargetFragment(mFragment, action.getCode(editorFactory.getEntity()));
        showDialog(dialog, "MoveCompleteDialog");
    }

    /**
     * commitAllowingStateLoss adds the dialog even after the activity saved its state, where
     * commit would throw; such a dialog may then be lost on restore.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        FragmentManager fragmentManager = mFragment.getFragmentManager();
        // A fragment already gone from its activity has nowhere to show the dialog.
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    /**
     * A new fabric is built on each call, so the thread mode is read at the moment of the
     * operation.
     */
    private UndoListenerFabric getUndoFabric() {
        return new UndoListenerListFabric(isThreadMode());
    }

    /**
     * Logs the undo of a list operation.
     */
    private static class UndoListenerListFabric extends UndoListenerBaseFabric {

        private static final long serialVersionUID = 4463096425390133722L;
        private final boolean mThreadMode;

        UndoListenerListFabric(boolean threadMode) {
            mThreadMode = threadMode;
        }

        @Override
        protected UndoPreparedListener getUndoLoggerListener(final String action) {
            return new UndoLogAction(action, mThreadMode);
        }
    }

    private static class UndoLogAction extends UndoListenerBaseFabric.UndoAnalyticLogAction {

        private static final long serialVersionUID = -823917146012404398L;
        private final boolean mThreadMode;

        UndoLogAction(String action, boolean threadMode) {
            super(action);
            mThreadMode = threadMode;
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            // LinkedHashMap keeps Action before Thread in the logged parameters; String.valueOf
            // turns a null action into the text "null".
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf(getAction()));
            params.put("Thread", String.valueOf(mThreadMode));
            AnalyticsTracker.from(context).logEvent("MessageList_Undo", params);
        }
    }
}
