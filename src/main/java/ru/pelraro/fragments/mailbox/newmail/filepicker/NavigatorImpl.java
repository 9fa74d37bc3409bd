/*
 * Turns each attachment choice on the compose screen into a FilePicker.Action and hands it to the
 * AttachPicker together with a null Intent; attachIntent does the reverse and hands a returned
 * Intent with a null action. Most choices also log an analytics event, but only when the context
 * is not AnalyticsAware. Some actions call fragment.startForResult directly. Others, such as the
 * file-browser and gallery actions, wrap the launch in an access event so that the
 * write-external-storage permission check runs first. Each launch uses its own RequestCode, and
 * results come back to the owning fragment.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.WriteExternalStoragePermissionCheckEvent;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.fragments.settings.PhotoResultReceiver;
import ru.pelraro.mailapp.AttachMoneyActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.utils.safeutils.ActivityResolver;

public class NavigatorImpl implements AttachNavigator {
    /**
     * The fragment that owns every launch and receives every result; it also supplies the context
     * and resources used here.
     */
    private final MailboxBaseFragment fragment;
    private final AttachPicker filePicker;

    public NavigatorImpl(MailboxBaseFragment fragment, AttachPicker filePicker) {
        this.fragment = fragment;
        this.filePicker = filePicker;
    }

    @Analytics
    @Override
    public void attachFromGallery(Serializable extras) {
        // The picker receives the action with a null Intent; attachIntent uses the reverse
        // pairing.
        filePicker.process(null, new GalleryAction(extras));
        Context context = getContext();
        final Map<String, String> prms = new LinkedHashMap<String, String>();
        prms.put("Action", String.valueOf("Gallery"));
        // Logged as "EditMessage_Attach_Action" with Action=Gallery, and only when the context is
        // not AnalyticsAware; the other attach methods follow the same pattern with their own
        // Action value.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", prms);
        }
    }

    @Analytics
    @Override
    public void attachFromCamera() {
        filePicker.process(null, new CameraAttachAction());
        Context context = getContext();
        final Map<String, String> prms = new LinkedHashMap<String, String>();
        prms.put("Action", String.valueOf("Camera"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", prms);
        }

    }

    @Analytics
    @Override
    public void attachFromFile() {
        filePicker.process(null, new FileBrowserAction());
        Context context = getContext();
        final Map<String, String> prms = new LinkedHashMap<String, String>();
        prms.put("Action", String.valueOf("File"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", prms);
        }
    }

    @Analytics
    @Override
    public void attachFromAnotherApp() {
        filePicker.process(null, new OtherAppAttachAction());
        Context context = getContext();
        final Map<String, String> prms = new LinkedHashMap<String, String>();
        prms.put("Action", String.valueOf("OpenExternal"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", prms);
        }
    }

    @Analytics
    @Override
    public void attachMoneyTransfer(String accountLogin, String mailMeSub) {
        // The constructor takes (login, moneyResult), so mailMeSub is passed on as the
        // money_result extra.
        filePicker.process(null, new MoneyTransferAction(accountLogin, mailMeSub));
        Context context = getContext();
        final Map<String, String> prms = new LinkedHashMap<String, String>();
        prms.put("Action", String.valueOf("Open"));
        // String.valueOf turns a null mailMeSub into the text "null" in the parameter map.
        prms.put("Mail", String.valueOf(mailMeSub));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MoneyTransfer_WebForm_Action", prms);
        }
    }

    @Override
    public void attachFromCloud() {
        // Unlike the other attach methods, the cloud choice logs no analytics event.
        filePicker.process(null, new CloudAttachAction());
    }

    @Override
    public void attachIntent(@Nullable Intent data) {
        // Hands a returned Intent to the picker with no action to run.
        filePicker.process(data, null);

    }

    Context getContext() {
        return fragment.getContext();
    }

    @NonNull
    private Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        return intent;
    }

    private class CloudAttachAction implements FilePicker.Action {
        @Override
        public void execute() {
            launchCloud();
        }

        private void launchCloud() {
            Intent intent = createGetContentIntent();
            // Multiple selection is allowed, and setPackage limits resolution to the cloud app
            // named in resources.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setPackage(fragment.getResources().getString(R.string.cloud_package_name));
            // The resolver falls back to null when no activity matches, which sends the user to
            // the cloud link instead of starting for a result.
            ComponentName componentName = ActivityResolver.from(getContext())
                    .resolveActivity(intent).withDefault(null).call();
            if (componentName == null) {
                openCloudLink();
            } else {
                fragment.startForResult(intent, RequestCode.GET_ATTACH_FROM_CLOUD);
            }
        }

        private void openCloudLink() {
            String cloudLink = fragment.getResources().getString(R.string.cloud_link);
            String cloudPackageName = fragment.getResources().getString(R.string.cloud_package_name);
            // The link is opened through the ads manager's tracker, with the cloud package name
            // passed to open.
            CommonDataManager
                    .from(getContext())
                    .getAdsManager()
                    .tracker(cloudLink)
                    .open(cloudPackageName);
        }
    }

    private class OtherAppAttachAction implements FilePicker.Action {
        @Override
        public void execute() {
            Intent intent = createGetContentIntent();
            // No package is set here, so any app that handles GET_CONTENT can answer, and the
            // result comes back under GET_ATTACH_FROM_ANOTHER_APP.
            fragment.startForResult(intent, RequestCode.GET_ATTACH_FROM_ANOTHER_APP);
        }
    }


    private class MoneyTransferAction implements FilePicker.Action {

        private String moneyResult;
        private final String login;

        private MoneyTransferAction(String login, String moneyResult) {
            this.login = login;
            this.moneyResult = moneyResult;
        }

        @Override
        public void execute() {
            Intent intent = new Intent(getContext(), AttachMoneyActivity.class);
            intent.putExtra("account_login", login);
            intent.putExtra("money_result", moneyResult);
            // Login and money result travel as extras, and the result comes back under
            // ATTACH_MONEY.
            fragment.startForResult(intent, RequestCode.ATTACH_MONEY);
        }
    }

    private class CameraAttachAction implements FilePicker.Action {

        @Override
        public void execute() {
            // The front or rear camera choice is read from the same setting the avatar screen
            // uses.
            boolean frontCamera = AccountAvatarAndNameFragment.useFrontCamera(getContext());
            GetPhotoFromCamera getPhotoFromCamera = new GetPhotoFromCamera(frontCamera);
            // The cast requires the fragment to implement PhotoResultReceiver, or a
            // ClassCastException is thrown.
            getPhotoFromCamera.getPhoto(fragment, (PhotoResultReceiver) fragment);
        }
    }

    /**
     * Static, so it keeps no reference to the navigator; the owner fragment is passed in and
     * retrieved through getOwnerOrThrow.
     */
    private static class OpenFileBrowserEvent extends WriteExternalStoragePermissionCheckEvent<MailboxBaseFragment, EmptyCallHandler> {

        protected OpenFileBrowserEvent(MailboxBaseFragment mailboxBaseFragment) {
            super(mailboxBaseFragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The inherited permission check runs first; if it throws AccessibilityException, the
            // browser is never started and onEventComplete is not reached.
            super.access(accessCallBackHolder);
            // extra_only_folder is false, which lets the browser return files and not just
            // folders.
            Intent i = new Intent(getAppContextOrThrow(), MailFileBrowserActivity.class).putExtra(
                    "extra_only_folder",
                    false);
            getOwnerOrThrow().startForResult(i, RequestCode.GET_ATTACH_FROM_FILE_BROWSER);
            // Marks the event finished only after the browser has been started for a result.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull MailboxBaseFragment owner) {
            // The event needs no callbacks, so an EmptyCallHandler is enough.
            return new EmptyCallHandler();
        }
    }

    private class FileBrowserAction implements FilePicker.Action {
        @Override
        public void execute() {
            // Running this through the fragment as an access event makes the permission check come
            // before the browser opens.
            fragment.runAccessEvent(new OpenFileBrowserEvent(fragment));
        }
    }

    private static class OpenGalleryBrowserEvent extends WriteExternalStoragePermissionCheckEvent<MailboxBaseFragment, EmptyCallHandler> {
        private Serializable mExtras;

        private OpenGalleryBrowserEvent(MailboxBaseFragment owner, Serializable extras) {
            super(owner);
            mExtras = extras;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            Intent intent = new Intent(getAppContextOrThrow(), MediaBrowserActivity.class);
            // The caller's extras are forwarded unchanged, and may be null, under
            // EXT_SELECTED_ITEMS.
            intent.putExtra("EXT_SELECTED_ITEMS", mExtras);
            getOwnerOrThrow().startForResult(intent, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull MailboxBaseFragment owner) {
            return new EmptyCallHandler();
        }
    }

    private class GalleryAction implements FilePicker.Action {

        private Serializable extras;

        public GalleryAction(Serializable extras) {
            this.extras = extras;
        }

        @Override
        public void execute() {
            // Same permission-gated path as the file browser, but it opens the media browser with
            // the caller's extras.
            fragment.runAccessEvent(new OpenGalleryBrowserEvent(fragment, extras));
        }
    }
}
