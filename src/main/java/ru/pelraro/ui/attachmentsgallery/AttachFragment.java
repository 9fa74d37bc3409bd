/*
 * An abstract gallery page that keeps its attachment holder, message id and account only in its
 * arguments bundle and reads them back on every access. Each action runs as an access event.
 * Save-as opens a folder picker, and the picked folder comes back through onActivityResult into
 * saveAttach. Open and share download the single attachment, take the first file of the result
 * map, build an intent with AttachIntentFactory and launch it through startIntentSafely.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import ru.pelraro.fragments.mailbox.AbstractSaveAttachesEvent;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.fragments.mailbox.SaveAllAttachesEvent;
import ru.pelraro.fragments.mailbox.WriteExternalStoragePermissionCheckEvent;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;

/**
 * One page of the attachment gallery. The arguments hold the attachment (an
 * AttachPagerAdapter.AttachHolder), the id of its message and the account it is loaded through.
 * The page saves the attachment, or saves it and hands it to another app, through the events below.
 */
public abstract class AttachFragment extends MailboxBaseFragment {

    /**
     * createArguments writes these keys and the getters below read them, so the getters expect the
     * bundle to have been set through createArguments.
     */
    private static final String ARG_ATTACH_HOLDER = "attach_holder";
    private static final String ARG_MESSAGE_ID = "mail_id";
    private static final String ARG_ACCOUNT = "mail_account";

    /**
     * Subclasses call this from their newInstance. The holder goes in as a Serializable, so it is
     * kept in the bundle together with the page's other arguments.
     */
    protected static Bundle createArguments(AttachPagerAdapter.AttachHolder holder, String messageId, String account) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ATTACH_HOLDER, holder);
        args.putString(ARG_MESSAGE_ID, messageId);
        args.putString(ARG_ACCOUNT, account);
        return args;
    }

    public AttachPagerAdapter.AttachHolder getAttachHolder() {
        // The stored Serializable is cast back; any other type under this key would throw
        // ClassCastException here.
        return (AttachPagerAdapter.AttachHolder) getArguments().getSerializable(ARG_ATTACH_HOLDER);
    }

    public AttachInformation getAttach() {
        return getAttachHolder().getAttach();
    }

    public String getMessageId() {
        return getArguments().getString(ARG_MESSAGE_ID);
    }

    public String getAccount() {
        return getArguments().getString(ARG_ACCOUNT);
    }

    /**
     * Subclasses pass their events here, and they follow the same runAccessEvent path that
     * saveAttach uses.
     */
    public void performAttachAction(BaseAccessEvent event) {
        runAccessEvent(event);
    }

    /**
     * Downloads the attachment into the directory; a snackbar names the directory when done.
     */
    public void saveAttach(String directory) {
        // The event takes a list, so the one attachment is wrapped in a single-element list.
        runAccessEvent(new SaveAllAttachesEvent<AttachFragment>(this,
                Collections.singletonList(getAttach()), getMessageId(), getAccount(), directory));
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, any other request code or a missing result intent leaves the
        // attachment unsaved.
        if (requestCode == RequestCode.SAVE_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null) {
            saveAttach(data.getStringExtra("EXT_FOLDER_FOR_SAVE"));
        }
    }

    /**
     * Package-private so that the share and open events below can launch their intents through the
     * page.
     */
    void startIntentSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            SnackbarFactory.from(getContext()).builder()
                    .error()
                    .message(R.string.application_unavailable_to_open_this_file)
                    .show();
        }
    }

    /**
     * Lets the user pick a folder; the attachment is saved there when the pick comes back as
     * SAVE_ATTACHMENT.
     */
    public static class SaveAsAttachEvent extends WriteExternalStoragePermissionCheckEvent<AttachFragment, EmptyCallHandler> {

        private static final long serialVersionUID = 5523180949125716032L;

        public SaveAsAttachEvent(AttachFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            super.access(holder);
            AttachFragment fragment = getOwnerOrThrow();
            Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
            // Folder-only mode makes the picker return a directory, which saveAttach uses as the
            // target.
            intent.putExtra("extra_only_folder", true);
            fragment.startForResult(intent, RequestCode.SAVE_ATTACHMENT);
            // The event ends as soon as the picker starts; the save itself runs later as a
            // separate SaveAllAttachesEvent from onActivityResult.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull AttachFragment fragment) {
            // Nothing is reported back, because the work goes on in onActivityResult.
            return new EmptyCallHandler();
        }
    }

    /**
     * Downloads the attachment and offers it to an app the user picks.
     */
    public static class ShareAttachEvent extends AbstractSaveAttachesEvent<AttachFragment> {

        private static final long serialVersionUID = -3960158726123043285L;
        private final String mMimeType;

        public ShareAttachEvent(AttachFragment owner) {
            super(owner, Collections.singletonList(owner.getAttach()), owner.getMessageId(), owner.getAccount());
            // The MIME type is read once and kept in the serializable event, so onSuccessComplete
            // can build the intent from it.
            mMimeType = owner.getAttach().getContentType();
        }

        @Override
        public void onSuccessComplete(AttachFragment fragment, String dirFullPath, Map<String, File> dataSet) {
            // Nothing is launched when the page has no activity or when the download produced no
            // file. Only the first map value is used, since exactly one attachment was requested.
            if (fragment.getActivity() != null && !dataSet.isEmpty()) {
                File file = dataSet.values().iterator().next();
                fragment.startIntentSafely(new AttachIntentFactory(fragment.getActivity(), mMimeType).createShareIntent(file));
            }
        }
    }

    /**
     * Downloads the attachment and opens it in an app that views its type.
     */
    public static class OpenAttachEvent extends AbstractSaveAttachesEvent<AttachFragment> {

        private static final long serialVersionUID = 8149573609275340517L;
        private final String mMimeType;

        public OpenAttachEvent(AttachFragment owner) {
            super(owner, Collections.singletonList(owner.getAttach()), owner.getMessageId(), owner.getAccount());
            mMimeType = owner.getAttach().getContentType();
        }

        @Override
        public void onSuccessComplete(AttachFragment fragment, String dirFullPath, Map<String, File> dataSet) {
            // As in ShareAttachEvent, the first file is opened only while the page has an
            // activity.
            if (fragment.getActivity() != null && !dataSet.isEmpty()) {
                File file = dataSet.values().iterator().next();
                fragment.startIntentSafely(new AttachIntentFactory(fragment.getActivity(), mMimeType).createOpenIntent(file));
            }
        }
    }
}
