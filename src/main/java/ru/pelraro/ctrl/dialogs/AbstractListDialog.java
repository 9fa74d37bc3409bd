/*
 * Shows a list dialog of mail folders and, when the user picks one, opens a follow-up dialog that
 * moves items there or marks them as spam. Every input travels in the fragment arguments:
 * newInstance packs the title, editor factory, undo pieces, move-dialog factory and folder ids,
 * and the private getters read them back by the same keys. onCreateDialog builds the adapter from
 * getFolderIds, then asks EventFactory to load folders with this dialog as the receiver, and
 * onFoldersUpdated puts the result into that adapter. A click goes through onFolderSelected, which
 * picks the follow-up dialog, may send the chosen folder id to the target, and records an
 * analytics event.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.FoldersAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.LoadRealFoldersEvent;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.utils.Locator;

public class AbstractListDialog extends BaseListDialog implements LoadRealFoldersEvent.Receiver {

    /**
     * Created in onCreateDialog; the click listener and onFoldersUpdated both read it, so they
     * depend on onCreateDialog having run first.
     */
    private MailFoldersAdapter folderAdapter;

    /**
     * The folder ids later become the adapter's id list through getFolderIds. The undo and
     * move-dialog factories are stored as Serializable arguments because onFolderSelected reads
     * them back from there.
     */
    public static AbstractListDialog newInstance(int title, EditorFactory editorFactory, UndoListenerFabric undoListenerFabric, UndoStringProvider undoMessagesProvider, MoveCompleteDialogAbstractFactory moveCompleteDialogFactory, long... folderIds) {
        AbstractListDialog dialog = new AbstractListDialog();
        dialog.setArguments(buildUndoArgs(title, editorFactory, undoMessagesProvider, undoListenerFabric, moveCompleteDialogFactory, folderIds));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        // The adapter must exist before loadFolders, because the folder load reports back into
        // onFoldersUpdated, which fills this adapter.
        folderAdapter = createAdapter(builder.getContext());
        builder.setTitle(getArguments().getInt("title")).setAdapter(folderAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position in the adapter, turned into the folder entry shown at
                // that row.
                onFolderSelected(folderAdapter.getFolder(which));
            }

        });
        loadFolders();
        return builder.create().getDialog();
    }

    public MailFoldersAdapter getAdapter() {
        return folderAdapter;
    }

    /**
     * Subclasses may return a different adapter. The default one receives the id list built by
     * getFolderIds, including any added 950 entries.
     */
    protected MailFoldersAdapter createAdapter(Context context) {
        return new FoldersAdapter(context, getFolderIds());
    }

    protected void loadFolders() {
        // Passes this dialog as the LoadRealFoldersEvent receiver, so the loaded folders arrive in
        // onFoldersUpdated.
        Locator.from(getContext()).locate(EventFactory.class).launchLoadFoldersEvent(this);
    }

    private UndoStringProvider getUndoStringProvider() {
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    private UndoPreparedListener getUndoListener(long targetFolderId){
        // The fabric returns an undo listener bound to the chosen target folder, so one fabric
        // serves every folder in the list.
        return ((UndoListenerFabric) getArguments().getSerializable("undo_listener_fabric")).getForFolder(targetFolderId);
    }

    private MoveCompleteDialogAbstractFactory getMoveDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) getArguments().getSerializable("move_dialog_factory");
    }

    /**
     * Needs the undo listener fabric, undo messages provider and move dialog factory arguments,
     * which buildUndoArgs writes and buildArgs does not.
     */
    @Analytics
    protected void onFolderSelected(MailBoxFolderEntry folder) {
        final long folderId = folder.getId();
        UndoPreparedListener undoPreparedListener = getUndoListener(folderId);
        // 950 is the emulated spam folder
        if(folderId == 950L) {
            // The spam branch uses the SPAM_DIALOG request code and sends no folder result; only
            // the move branch reports the folder id to the target.
            CheckSenderInAddressBookCompleteDialog checkSenderInAddressBookCompleteDialog = CheckSenderInAddressBookCompleteDialog.newInstance(getEditorFactory(), getUndoStringProvider(), undoPreparedListener);
            checkSenderInAddressBookCompleteDialog.setTargetWithRequestCode(getTargetFragment(), RequestCode.SPAM_DIALOG);
            getFragmentManager().beginTransaction().add(checkSenderInAddressBookCompleteDialog, "MarkSpam").commitAllowingStateLoss();
        } else {
            BaseAccessDialog dialog = getMoveDialogFactory().createMoveCompleteDialog(folderId, getEditorFactory(), getUndoStringProvider(), undoPreparedListener);
            // The request code comes from the MOVE action for the editor factory's entity, so the
            // target can tell which kind of entity was moved.
            dialog.setTargetWithRequestCode(getTargetFragment(), EntityAction.MOVE.getCode(getEditorFactory().getEntity()));
            // commitAllowingStateLoss lets the follow-up dialog be added even after the fragment
            // state has been saved.
            getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
            // Sent after the move dialog is queued. sendFolderResult itself skips sending when
            // this fragment is not shown as a dialog.
            sendFolderResult(folderId, getEditorFactory());
        }
        // The event is only reported while the fragment is attached to an activity
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null folder name into the text "null" instead of throwing.
        params.put("SelectedFolder", String.valueOf(folder.getName()));
        if (!(analyticsContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("FolderSelectDialog_Action", params);
        }
    }

    protected List<Long> getFolderIds() {
        // Copies each id from the arguments in order and inserts the emulated spam id 950 right
        // after 500000 or 500001. For example {500000, 7} yields [500000, 950, 7], and a missing
        // array gives an empty list.
        List<Long> folders = new ArrayList<Long>(1);
        long[] folderIds = getArguments().getLongArray("folder_ids");
        if (folderIds != null) {
            for(long folderId : folderIds) {
                folders.add(folderId);
                if(folderId == 500001L || folderId == 500000L) {
                    folders.add(950L);
                }
            }
        }
        return folders;
    }

    private void sendFolderResult(long folderId, EditorFactory editorFactory) {
        // A result goes out only while the fragment runs as a dialog; the intent carries the
        // folder id and the editor factory.
        if (getShowsDialog()) {
            Intent data = new Intent();
            data.putExtra("folder_id", folderId);
            data.putExtra("editor_factory", editorFactory);
            sendResult(Activity.RESULT_OK, data);
        }
    }

    /**
     * Builds the minimal argument set (title, editor factory, folder ids) without the undo and
     * move-dialog entries.
     */
    protected static Bundle buildArgs(int title, EditorFactory editorFactory, long... folders) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("editor_factory", editorFactory);
        args.putLongArray("folder_ids", folders);
        return args;
    }

    /**
     * A superset of buildArgs. Its keys must match the ones read by getUndoListener,
     * getUndoStringProvider and getMoveDialogFactory.
     */
    protected static Bundle buildUndoArgs(int title, EditorFactory editorFactory, UndoStringProvider undoMessagesProvider, UndoListenerFabric undoListenerFabric, MoveCompleteDialogAbstractFactory moveDialogFactory, long... folders) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("editor_factory", editorFactory);
        args.putLongArray("folder_ids", folders);
        args.putSerializable("undo_listener_fabric", undoListenerFabric);
        args.putSerializable("undo_messages_provider", undoMessagesProvider);
        args.putSerializable("move_dialog_factory", moveDialogFactory);
        return args;
    }

    private EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    public void onFoldersUpdated(List<MailBoxFolder> folders) {
        // Receives the loaded folders and replaces the adapter's folder list, so the dialog rows
        // update.
        folderAdapter.setFolders(folders);
    }
}
