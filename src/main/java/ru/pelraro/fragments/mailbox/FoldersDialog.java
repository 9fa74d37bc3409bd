/*
 * Shows a list dialog of mailbox folders and reports the chosen folder back to the target
 * fragment. newInstance packs the title, folder ids and account name into the arguments.
 * createAdapter builds a FoldersAdapter from the ids and starts a GetFoldersEvent whose results
 * arrive in onFoldersLoaded, while loadFolders runs a LoadFoldersEvent that queries the data
 * manager directly. Both paths pass folders through ContextualMailBoxFolder.foldersWithoutAllMail
 * before calling setFolders on the adapter.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import java.util.List;

import ru.pelraro.ctrl.dialogs.AbstractListDialog;
import ru.pelraro.fragments.adapter.FoldersAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;

public class FoldersDialog extends AbstractListDialog implements FoldersListener {

    public static AbstractListDialog newInstance(String accountName, @StringRes int title, long... foldersIds) {
        AbstractListDialog dialog = new FoldersDialog();
        Bundle args = buildArgs(title,null, foldersIds);
        // The account name goes under "extra_account_name", the same key createAdapter reads back,
        // so the two strings must stay identical.
        args.putString("extra_account_name", accountName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected MailFoldersAdapter createAdapter(Context context) {
        final String accountName = getArguments().getString("extra_account_name");
        FoldersAdapter adapter = new FoldersAdapter(context, getFolderIds());
        // Starts the account-specific request after the adapter is built from getFolderIds(); the
        // results replace the list later in onFoldersLoaded.
        requestFolders(context, accountName);
        return adapter;
    }

    @Override
    protected void loadFolders() {
        runAccessEvent(new LoadFoldersEvent(this));
    }

    private void requestFolders(Context context, String accountName) {
        runAccessEvent(new GetFoldersEvent(this, accountName));
    }

    @Override
    public void onFoldersLoaded(List<MailBoxFolder> folders) {
        // Filters the list the same way as LoadFoldersEvent, so both loading paths give the
        // adapter the same set for the same input.
        getAdapter().setFolders(ContextualMailBoxFolder.foldersWithoutAllMail(folders));
    }

    @Override
    protected void onFolderSelected(MailBoxFolderEntry entry) {
        // Without a target fragment the selection is dropped and no result is delivered.
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            data.putExtra("folder_id", entry.getId());
            data.putExtra("folder_name", entry.getName(getActivity()));
            // The result Intent carries the folder id under "folder_id" and its display name under
            // "folder_name", both resolved from the selected entry.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    private static final class GetFoldersEvent extends ru.pelraro.mailbox.content.GetFoldersEvent<FoldersDialog> {

        private static final long serialVersionUID = -3217559768437682474L;

        protected GetFoldersEvent(FoldersDialog fragment, String accountName) {
            super(fragment, accountName);
        }

        @Override
        public void onEventComplete() {
            // When the request completes, the event removes itself from the owning dialog's
            // detachables.
            getOwnerOrThrow().removeDetachable((Detachable) this);
        }
    }

    private static class LoadFoldersEvent extends FragmentAccessEvent<AbstractListDialog, EmptyCallHandler> {

        private static final long serialVersionUID = 4919152619948761596L;

        protected LoadFoldersEvent(AbstractListDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The query runs with the supplied holder, and the filtered list is set on the owner's
            // adapter before onEventComplete is called.
            List<MailBoxFolder> realFolders = getDataManagerOrThrow().getRealFolders(holder);
            List<MailBoxFolder> folders = ContextualMailBoxFolder.foldersWithoutAllMail(realFolders);
            getOwnerOrThrow().getAdapter().setFolders(folders);
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull AbstractListDialog fragment) {
            // Each call returns a new EmptyCallHandler.
            return new EmptyCallHandler();
        }
    }
}
