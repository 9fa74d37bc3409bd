/*
 * Lists the user's mail accounts and lets each one change its avatar and its first and last name.
 * Clicks in the list open a photo-source dialog or a rename dialog, and their answers return
 * through onActivityResult: images go to a crop activity and the cropped file is uploaded, while
 * names are written to the account manager at once and then sent to the server. Server and
 * permission work is wrapped in nested access-event classes handed to runAccessEvent, whose call
 * handlers route results back into the fragment's private callbacks. The fields profile and
 * photoFilePath carry state between these steps and are kept in the saved instance state.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.my.mail.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.RenameDialog;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.mailbox.WriteExternalStoragePermissionCheckEvent;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.impl.SharedIntentParser;
import android.app.ProgressDialog;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.utils.safeutils.ActivityResolver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.widget.CancelableProgressDialog;

@LogConfig(logLevel = Level.D, logTag = "AccountAvatarAndNameFragment")
public class AccountAvatarAndNameFragment extends MailboxBaseFragment implements SnackbarListener, AuthInfo {

    private static final Log LOG = Log.getLog(AccountAvatarAndNameFragment.class);

    /**
     * Reads and writes per-account user data (first and last name) keyed by login; assigned in
     * onCreate, so no name handling works before that.
     */
    private AccountManagerWrapper accountManager;

    private AccountListAdapter accountListAdapter;

    private SnackbarUpdater snackbarUpdater;

    /**
     * Account whose avatar is being changed; set when a photo source is chosen, then read by
     * sendAvatar and getDomain(), so an upload or avatar error needs it set first.
     */
    private MailboxProfile profile;
    /**
     * Path handed in through setPhotoFilePath and read back when a TAKE_PHOTO result arrives,
     * whose Intent is not consulted; saved in the instance state so it outlives a recreated
     * activity.
     */
    private String photoFilePath;

    protected CommonDataManager commonDataManager;

    @Override
    public void setPhotoFilePath(String path) {
        photoFilePath = path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonDataManager = CommonDataManager.from(getContext());
        accountManager = Authenticator.getAccountManagerWrapper(getActivity().getApplicationContext());
        // Starts a user-data refresh for the accounts that support it; the list is redrawn as each
        // refresh completes.
        refreshUserData();
        // A null bundle means a fresh start, so profile and photoFilePath stay null.
        if (savedInstanceState != null) {
            profile = (MailboxProfile) savedInstanceState.getSerializable("state_profile");
            photoFilePath = savedInstanceState.getString("photo_file_path");
        }
    }

    @Analytics
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
        ViewGroup coordinatorLayout = (ViewGroup) v.findViewById(R.id.coordinator_layout);
        // showSnackbar depends on this updater, so snackbars can only be shown once the view has
        // been created.
        snackbarUpdater = new SnackbarUpdater(coordinatorLayout, inflater, getContext());
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.name_and_avatar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation closes the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });
        ListView accountsList = (ListView) v.findViewById(R.id.accounts_list);
        // The footer carries the change-avatar label and is always visible.
        View footerView = ChooseAccountActivity.createFooterView(getActivity(), getString(com.my.mail.R.string.change_avatar_label), View.VISIBLE);
        setupAccountsList(accountsList, footerView);
        // A detached fragment gets a stub context, and no event is sent for it
        ContextWrapper analytics;
        if (isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        // The view event is logged with no parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(analytics instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_View", params);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read back in onCreate: "state_profile" and "photo_file_path".
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_profile", profile);
        outState.putString("photo_file_path", photoFilePath);
    }

    private void setupAccountsList(ListView accountsList, View footerView) {
        // Builds the adapter over the data manager's accounts and maps each click kind to its
        // flow: avatar clicks to changeAvatar, name clicks to a rename dialog with its own request
        // code and validator, so onActivityResult can tell which field was edited.
        accountListAdapter = new AccountListAdapter(getActivity(), commonDataManager.getAccounts());
        accountListAdapter.setListener(new AccountListAdapter.Listener() {
            @Override
            public void onAvatarClick(MailboxProfile aProfile) {
                AccountAvatarAndNameFragment.this.changeAvatar(aProfile);
            }

            @Override
            public void onFirstNameClick(MailboxProfile mailboxProfile, String firstName) {
                Context context = getActivity();
                showNameDialog(R.string.first_name_title, mailboxProfile, firstName, RequestCode.INPUT_FIRST_NAME, new NameValidator(context));
            }

            @Override
            public void onLastNameClick(MailboxProfile mailboxProfile, String lastName) {
                Context context = getActivity();
                showNameDialog(R.string.last_name_title, mailboxProfile, lastName, RequestCode.INPUT_LAST_NAME, new SurnameValidator(context));
            }
        });
        // The footer is added before setAdapter because older platform ListView versions accept
        // footers only before an adapter is set.
        accountsList.addFooterView(footerView);
        accountsList.setAdapter(accountListAdapter);
    }

    @Override
    public boolean showSnackbar(SnackbarMessage snackbar) {
        snackbarUpdater.show(snackbar);
        return true;
    }

    private void showNameDialog(int titleRes, MailboxProfile accountProfile, String oldName, RequestCode requestCode, UserDataValidator validator) {
        // A null old name is shown as an empty field. The dialog targets this fragment with the
        // request code, and handleNameInput later reads the login, new name and previous name from
        // its result extras.
        RenameDialog d = RenameDialog.newInstance(titleRes, accountProfile.getLogin(), oldName == null ? "" : oldName, validator);
        d.setTargetWithRequestCode(this, requestCode);
        d.show(getFragmentManager(), "tag_change_name_dialog");
    }

    /**
     * Called from asynchronous callbacks too, so the redraw is skipped once the fragment is no
     * longer added.
     */
    private void notifyAccountsChanged() {
        if (isAdded()){
            accountListAdapter.notifyDataSetChanged();
        }
    }

    public static boolean hasCamera(Context context) {
        ActivityResolver ar = ActivityResolver.from(context);
        // Any answer the resolver cannot give becomes the default false.
        return ar.hasSystemFeature(PackageManager.FEATURE_CAMERA).withDefault(false).call();
    }

    public static boolean hasFrontCamera(Context context) {
        ActivityResolver ar = ActivityResolver.from(context);
        return ar.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT).withDefault(false).call();
    }

    /**
     * The front camera only when the device has no back one.
     */
    public static boolean useFrontCamera(Context context) {
        return !hasCamera(context) && hasFrontCamera(context);
    }

    private void changeAvatar(MailboxProfile profile) {
        // The chosen profile travels inside the dialog and comes back in its result as
        // "EXTRA_PROFILE", and the offered actions depend on which cameras exist.
        LOG.d("changeAvatar" + profile);

        ChoosePhotoDialog choosePhotoDialog = ChoosePhotoDialog.newInstance(R.string.mapp_choose_photo, profile,
                ChoosePhotoActions.getActions(hasCamera((Context) getActivity()), hasFrontCamera((Context) getActivity())));
        choosePhotoDialog.setTargetFragment(this, RequestCode.SELECT_AVATAR_SOURCE.id());
        // commitAllowingStateLoss lets the dialog open even after the state has been saved, at the
        // cost that it may not be restored afterwards.
        getFragmentManager().beginTransaction().add(choosePhotoDialog, "TAG_SELECT_AVATAR_COURCE").commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        LOG.d("onActivityResult requestCode=" + requestCode + " resultCode= " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; cancelled or failed results from every request are ignored
        // without feedback.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_AVATAR_SOURCE: {
                    // The dialog returns both the chosen action and the profile it was opened for.
                    final ChoosePhotoActions action = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                    final MailboxProfile aProfile = (MailboxProfile) data.getSerializableExtra("EXTRA_PROFILE");
                    onAvatarSourceSelected(action, aProfile);
                    break;
                }
                case TAKE_PHOTO:
                    // The camera result is found by the path stored earlier, not by anything in
                    // data.
                    onFileSelected(photoFilePath);
                    break;
                case FILE_FROM_GALLERY_BROWSER: {
                    onFilesSelected((HashSet<String>) data.getSerializableExtra("EXT_FILE_SET"));
                    break;
                }
                case FILE_FROM_ANOTHER_APP: {
                    // A share from another app may carry several attachments; each one is
                    // forwarded through the AuthInfo callbacks below.
                    AccountAvatarAndNameFragment.handleSharedAttachments(data, getActivity(), this);
                    break;
                }
                case CROP_AVATAR:
                    onAvatarCropped(data.getStringExtra("extra_file_path"));
                    break;
                case INPUT_FIRST_NAME:
                case INPUT_LAST_NAME: {
                    handleNameInput(requestCode, data);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty sets are ignored. Only one path is used, and since a HashSet has no order,
     * which one is picked among several is unspecified.
     */
    private void onFilesSelected(HashSet<String> fileSet) {
        if (fileSet != null && fileSet.size() > 0) {
            String filePath = fileSet.iterator().next();
            onFileSelected(filePath);
        }
    }

    private void onAvatarCropped(String path) {
        // An empty or missing crop path is reported as a failed avatar operation and nothing is
        // uploaded.
        if (!TextUtils.isEmpty(path)) {
            sendAvatar(path);
        } else {
            SnackbarFactory.from(getContext()).builder().message(R.string.avatar_operation_fail).listener(this).show();
        }
    }

    private void handleNameInput(RequestCode requestCode, Intent data) {
        String login = data.getStringExtra("arg_login");
        String newName = data.getStringExtra("arg_name");
        String oldName = data.getStringExtra("arg_prev_name");
        // The network check runs before anything is stored, so offline input leaves the saved
        // names untouched.
        if (!ConnectionUtils.isNetworkAvailable(getActivity())) {
            SnackbarFactory.from(getContext()).builder().message(R.string.changing_name_operation_fail).listener(this).show();
            return;
        }

        switch (requestCode) {
            case INPUT_FIRST_NAME: {
                // The new value is stored before the server call so the list shows it at once;
                // onNameChangeError writes the previous value back if the server refuses.
                storeAccountValue(login, "account_key_first_name", newName);
                changeFirstName(login, newName, oldName);
            }
            break;
            case INPUT_LAST_NAME: {
                storeAccountValue(login, "account_key_last_name", newName);
                changeLastName(login, newName, oldName);
            }
            break;
            default:
                break;
        }
        // Redraws the list with the locally stored value without waiting for the server.
        notifyAccountsChanged();
    }

    /**
     * Turns a name change into an analytics label and remembers whether anything changed at all.
     */
    static class AccountInfoEvaluator implements AnalyticsEvaluator {
        private boolean unchanged;

        @Override
        public String evaluate(Object data) {
            // Any data other than an AccountInfo fails the cast with a ClassCastException.
            return formatChange((AccountInfo) data);
        }

        public String formatChange(AccountInfo changedInfo) {
            // The flag is reset on each call so a reused evaluator never reports a stale result;
            // the first name is checked before the last name, and a null new name counts as
            // unchanged. Example: first "Ann" with previous "Ann", last "Lee" with previous "Li",
            // gives "LastNameChanged"; if both differ only "FirstNameChanged" is returned.
            unchanged = false;
            if (changedInfo.getFirstName() != null) {
                if(!changedInfo.getFirstName().equals(changedInfo.getPrevFirstName())) {
                    return "FirstNameChanged";
                }
            }
            if (changedInfo.getLastName() != null) {
                if(!changedInfo.getLastName().equals(changedInfo.getPrevLastName())) {
                    return "LastNameChanged";
                }
            }
            unchanged = true;
            return "";
        }

        public boolean isUnchanged() {
            return unchanged;
        }
    }

    /**
     * Static so that any AuthInfo can receive the parsed attachments.
     */
    public static void handleSharedAttachments(Intent data, Context context, AuthInfo authInfo) {
        NewMailParameters nmp = SharedIntentParser.from(context)
                .parse(data);
        // A share that cannot be parsed becomes an empty list, so no callback runs.
        final List<MailAttacheEntry> attaches = nmp == null ? new ArrayList<MailAttacheEntry>() : nmp.getAttachments();
        for (MailAttacheEntry entry : attaches) {
            // A file path wins over a URI; entries with neither are skipped, and each remaining
            // entry starts its own crop.
            if (!TextUtils.isEmpty(entry.getFilePath())) {
                authInfo.onFileSelected(entry.getFilePath());
            } else if (!TextUtils.isEmpty(entry.getUri())) {
                authInfo.onUriSelected(entry.getUri(), entry.getFileSizeInBytes());
            }
        }
    }

    @Override
    public void onFileSelected(String filePath) {
        startCrop(new FileInputStreamWrapper(filePath));
    }

    @Override
    public void onUriSelected(String uri, long fileSize) {
        startCrop(new UriInputStreamWrapper(uri, fileSize));
    }

    /**
     * Both file and URI sources end here, wrapped as a stream for the crop activity.
     */
    private void startCrop(InputStreamWrapper streamWrapper) {
        runAccessEvent(new CropAvatarEvent(this, streamWrapper));
    }

    void sendAvatar(String path) {
        LOG.d("sendAvatar");
        // Without a network the cropped file is not sent and a snackbar asks the user to restore
        // the connection.
        if (!ConnectionUtils.isNetworkAvailable(getActivity())) {
            SnackbarFactory.from(getContext()).builder().message(R.string.send_avatar_restore_inet).listener(this).show();
            return;
        }

        // The login comes from profile, so this relies on onAvatarSourceSelected having run,
        // possibly before a restore from saved state.
        runAccessEvent(new ChangeAvatarEvent(this, profile.getLogin(), path));
    }

    private void changeFirstName(String login, String firstName, String prevFirstName) {
        // The stored last name is passed as both the current and the previous value so the
        // evaluator sees only the first-name change. Example: new first "Ann", previous "Anna",
        // stored last "Lee" gives "FirstNameChanged".
        String lastName = loadAccountValue(login, "account_key_last_name");
        changeName(login, firstName, prevFirstName, lastName, lastName);
    }

    private void changeLastName(String login, String lastName, String prevLastName) {
        // The first name is read from storage; handleNameInput has only written the last-name key,
        // so this value is the one already saved.
        String firstName = loadAccountValue(login, "account_key_first_name");
        changeName(login, firstName, firstName, lastName, prevLastName);
    }

    private void changeName(String login, String firstName, String prevFirstName, String lastName, String prevLastName) {
        // The previous values travel with the request so that a failure can restore them and
        // analytics can compare them.
        AccountInfo info = new AccountInfo();
        info.setLogin(login);
        info.setFirstName(firstName);
        info.setLastName(lastName);
        info.setPrevFirstName(prevFirstName);
        info.setPrevLastName(prevLastName);
        runAccessEvent(new ChangeNameEvent(this, info));
    }

    @Analytics
    private void onNameChanged(AccountInfo changedInfo) {
        // The list is redrawn even when the fragment is detached; notifyAccountsChanged skips that
        // case itself.
        notifyAccountsChanged();
        ContextWrapper analytics;
        if(isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        AccountAvatarAndNameFragment.AccountInfoEvaluator evaluator = new AccountAvatarAndNameFragment.AccountInfoEvaluator();
        params.put("Action", String.valueOf(evaluator.formatChange(changedInfo)));
        // No event is sent when neither name differs from its previous value, or when the fragment
        // is detached.
        boolean noEvent = evaluator.isUnchanged();
        if (!(analytics instanceof AnalyticsAware) && !noEvent) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_Action", params);
        }
    }

    @Analytics
    private void onNameChangeError(AccountInfo changedInfo, final String error, String domain) {
        // Only fields with a non-null new value are rolled back. The field that was not edited
        // also carries its stored value as both new and previous, so writing its previous value
        // leaves it as it was.
        if (changedInfo.getFirstName() != null) {
            storeAccountValue(changedInfo.getLogin(), "account_key_first_name", changedInfo.getPrevFirstName());
        }
        if (changedInfo.getLastName() != null) {
            storeAccountValue(changedInfo.getLogin(), "account_key_last_name", changedInfo.getPrevLastName());
        }

        // The snackbar is shown only while attached, as the error may arrive after the user left
        // the screen.
        if (isAdded()) {
            SnackbarFactory.from(getContext()).builder().message(R.string.network_error).longDuration().listener(this).show();
        }
        ContextWrapper analytics;
        if(isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null error or domain into the text "null" instead of failing.
        params.put("Error", String.valueOf(error));
        params.put("Domain", String.valueOf(domain));
        if (!(analytics instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    private void storeAccountValue(String login, String fieldName, String fieldValue) {
        // The account is identified by login plus a fixed account type, which must be the same in
        // storeAccountValue and loadAccountValue for the values to match up.
        Account account = new Account(login, "com.my.mail");
        accountManager.setUserData(account, fieldName, fieldValue);
    }

    private String loadAccountValue(String login, String fieldName) {
        Account account = new Account(login, "com.my.mail");
        return accountManager.getUserData(account, fieldName);
    }

    private void onAvatarSourceSelected(ChoosePhotoActions action, MailboxProfile aProfile) {
        // The profile is remembered before the event runs so a later sendAvatar uploads to this
        // account.
        profile = aProfile;
        runAccessEvent(new AvatarSourceSelectedEvent(this, action));
    }

    /**
     * Reads the domain from profile, so it needs profile to be set; used by the avatar error
     * handlers.
     */
    @Keep
    private String getDomain() {
        return Authenticator.getDomainFromLogin(this.profile.getLogin());
    }

    /**
     * Domain of the account whose name change failed, independent of the avatar profile.
     */
    private String getDomain(AccountInfo changedInfo) {
        return Authenticator.getDomainFromLogin(changedInfo.getLogin());
    }

    private void refreshUserData() {
        runAccessEvent(new RefreshUserDataEvent(this));
    }

    /**
     * Carries the new and previous names of one change request; it is held by ChangeNameEvent,
     * which declares a serialVersionUID, so it is Serializable as well.
     */
    private static class AccountInfo implements Serializable {
        private static final long serialVersionUID = 4395207482865150840L;
        private String mLogin;
        private String mFirstName;
        private String mLastName;
        private String mPrevFirstName;
        private String mPrevLastName;

        public void setLogin(String login) {
            mLogin = login;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getPrevFirstName() {
            return mPrevFirstName;
        }

        public void setPrevFirstName(String prevFirstName) {
            mPrevFirstName = prevFirstName;
        }

        public String getPrevLastName() {
            return mPrevLastName;
        }

        public void setPrevLastName(String prevLastName) {
            mPrevLastName = prevLastName;
        }
    }

    /**
     * Sends a name change for one account and reports its outcome to whichever fragment instance
     * owns the event.
     */
    private static class ChangeNameEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment, DataManager.ChangeNameListener> {

        private static final long serialVersionUID = 158913435985876474L;

        private final AccountInfo mAccountInfo;

        protected ChangeNameEvent(AccountAvatarAndNameFragment fragment, AccountInfo changedInfo) {
            super(fragment);
            mAccountInfo = changedInfo;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Only the new names go to the server; the event itself is passed as the callback
            // carrier.
            getDataManagerOrThrow().changeName(mAccountInfo.getLogin(), accessCallBackHolder, mAccountInfo.getFirstName(), mAccountInfo.getLastName(), this);
        }

        @NonNull
        @Override
        protected DataManager.ChangeNameListener getCallHandler(@NonNull final AccountAvatarAndNameFragment fragment) {
            return new DataManager.ChangeNameListener() {
                @Override
                public void onSuccess() {
                    fragment.onNameChanged(mAccountInfo);
                }

                @Override
                public void onError(String error) {
                    // The domain comes from the name-change login, not from profile, which may be
                    // unset on this path.
                    fragment.onNameChangeError(mAccountInfo, error, fragment.getDomain(mAccountInfo));
                }
            };
        }
    }

    /**
     * Uploads a cropped avatar file for one login, showing a cancellable progress dialog and
     * forwarding progress through its own handler.
     */
    private static class ChangeAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment, DataManager.ChangeAvatarListener> {

        private static final long serialVersionUID = 4584502788038919899L;
        private final AvatarProgressHandler mProgressHandler;
        private final String mLogin;
        private final String mFilePath;

        protected ChangeAvatarEvent(AccountAvatarAndNameFragment fragment, String login, String filePath) {
            super(fragment);
            // The progress handler is built with the same fragment and follows the event through
            // onAttach and onDetach, so progress reaches the current owner.
            mProgressHandler = new AvatarProgressHandler(fragment);
            mLogin = login;
            mFilePath = filePath;
        }

        /**
         * The progress dialog is shown after the upload starts because it needs the Cancellable
         * that the upload returns.
         */
        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            Cancellable cancellable = getDataManagerOrThrow().startSendingAvatarImage(mLogin, accessCallBackHolder, mFilePath, mProgressHandler, this);
            AccountAvatarAndNameFragment owner = getOwnerOrThrow();
            // The owner is fetched after the upload has started; if it throws, the upload keeps
            // running but no dialog is shown.
            owner.showProgress(owner.getResources().getText(com.my.mail.R.string.mailbox_sending_avatar), cancellable);
        }

        @Override
        public void onAttach(AccountAvatarAndNameFragment fragment) {
            super.onAttach(fragment);
            mProgressHandler.onAttach(fragment);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mProgressHandler.onDetach();
        }

        @NonNull
        @Override
        protected DataManager.ChangeAvatarListener getCallHandler(@NonNull final AccountAvatarAndNameFragment fragment) {
            // Every failure callback dismisses the progress dialog before reporting; on success
            // onAvatarChanged dismisses it.
            return new DataManager.ChangeAvatarListener() {
                @Override
                public void onSuccess() {
                    fragment.onAvatarChanged();
                }

                @Override
                public void onErrorWithInfo(ChangeAvatarError errorCode) {
                    fragment.dismissProgress();
                    fragment.onAvatarError(errorCode);
                }

                @Override
                public void onRetryLimitExceeded(String error) {
                    fragment.dismissProgress();
                    fragment.onAvatarUploadTimeout(error);
                }

                @Override
                public void onError(String error) {
                    fragment.dismissProgress();
                    fragment.onAvatarUploadError(error);
                }
            };
        }
    }

    /**
     * Runs the photo-source action chosen in the dialog, with a storage-permission check handled
     * by the base class.
     */
    private static class AvatarSourceSelectedEvent extends WriteExternalStoragePermissionCheckEvent<AccountAvatarAndNameFragment, EmptyCallHandler> {
        private ChoosePhotoActions mAction;

        protected AvatarSourceSelectedEvent(AccountAvatarAndNameFragment fragment, ChoosePhotoActions action) {
            super(fragment);
            mAction = action;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            final AccountAvatarAndNameFragment ownerOrThrow = getOwnerOrThrow();
            // The chosen action gets the fragment in both of its parameters.
            mAction.takePhoto(ownerOrThrow, ownerOrThrow);
            // The event is completed right after the action starts, since no asynchronous result
            // belongs to it.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull AccountAvatarAndNameFragment fragment) {
            return new EmptyCallHandler();
        }
    }

    /**
     * Opens the crop activity for a picked image once the pin check has passed.
     */
    private static class CropAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment, EmptyCallHandler> {

        private static final long serialVersionUID = 726511433465721411L;
        InputStreamWrapper streamWrapper;

        protected CropAvatarEvent(AccountAvatarAndNameFragment fragment, InputStreamWrapper finalStreamWrapper) {
            super(fragment);
            streamWrapper = finalStreamWrapper;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // If the pin check throws, the crop activity is not started.
            getDataManagerOrThrow().checkPinAccess();
            startCropActivity(streamWrapper, getOwnerOrThrow());
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull AccountAvatarAndNameFragment fragment) {
            return new EmptyCallHandler();
        }

        private void startCropActivity(final InputStreamWrapper streamWrapper, AccountAvatarAndNameFragment fragment) {
            final Intent intent = new Intent(fragment.getActivity(), CropAvatarActivity.class);
            intent.putExtra("extra_input_stream_wrapper", streamWrapper);
            // The result returns as CROP_AVATAR, and onActivityResult then reads
            // "extra_file_path".
            fragment.startActivityForResult(intent, RequestCode.CROP_AVATAR.id());
        }
    }

    /**
     * Refreshes user data for every account that supports it and redraws the list when a refresh
     * completes.
     */
    private static class RefreshUserDataEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment, DataManager.OnCompleteListener> {
        private static final long serialVersionUID = -3389445571407097832L;

        protected RefreshUserDataEvent(AccountAvatarAndNameFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            final CommonDataManager dataManager = getDataManagerOrThrow();
            for (MailboxProfile profile : dataManager.getAccounts()) {
                final BaseMailboxContext context = new BaseMailboxContext(profile);
                // Accounts without the USER_DATA feature are skipped; this event is the listener
                // for each refresh it starts.
                if (context.isFeatureSupported(MailFeature.USER_DATA)) {
                    dataManager.refreshUserData(context, this);
                }
            }
        }

        @NonNull
        @Override
        protected DataManager.OnCompleteListener getCallHandler(@NonNull final AccountAvatarAndNameFragment fragment) {
            return new DataManager.OnCompleteListener() {
                @Override
                public void onCompleted() {
                    fragment.notifyAccountsChanged();
                }
            };
        }
    }

    /**
     * Forwards upload progress to the owning fragment's progress dialog.
     */
    protected static class AvatarProgressHandler extends ProgressDetachable<AccountAvatarAndNameFragment, ChangeAvatarCommand.Progress> {
        private static final long serialVersionUID = -5891099423199282629L;

        public AvatarProgressHandler(AccountAvatarAndNameFragment aOwner) {
            super(aOwner);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.Progress progress) {
            getProgressTarget().updateProgress(progress.getProgress(), progress.getTotal());
        }
    }

    /**
     * Null whenever no progress dialog is on screen.
     */
    protected ProgressDialog progressDialog;

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress(final CharSequence message, final Cancellable cancelCommand) {

        // Any dialog still showing is closed first, so at most one is on screen.
        if (progressDialog != null) {
            dismissProgress();
        }

        progressDialog = new CancelableProgressDialog(getActivity(), message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancel button stops the upload through the Cancellable the upload returned.
                cancelCommand.cancel();
            }
        });
        progressDialog.show();
    }

    private void updateProgress(long progress, long total) {
        // Updates are dropped while no dialog exists. Example: 512 of 2048 bytes sets max 2048 and
        // progress 512, a quarter of the bar; totals above Integer.MAX_VALUE do not fit the int
        // cast.
        if (progressDialog != null) {
            progressDialog.setMax((int)total);
            progressDialog.setProgress((int)progress);
        }
    }

    @Analytics
    private void onAvatarChanged() {
        dismissProgress();
        notifyAccountsChanged();
        ContextWrapper analytics;
        if(isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // The same action event as name changes, labelled "AvatarChanged".
        params.put("Action", String.valueOf("AvatarChanged"));
        if (!(analytics instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_Action", params);
        }
    }

    @Analytics
    private void onAvatarError(ChangeAvatarError errorCode) {
        // The message comes from the error's own resource; the enum name is logged as the error.
        SnackbarFactory.from(getContext()).builder().message(errorCode.getResId()).listener(this).show();
        ContextWrapper analytics;
        if(isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(errorCode.name()));
        if (!(analytics instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    @Analytics
    private void onAvatarUploadError(final String s) {
        // A generic failure message is shown, and the raw error text goes only into analytics.
        SnackbarFactory.from(getContext()).builder().message(R.string.avatar_operation_fail).listener(this).show();
        ContextWrapper analytics;
        if(isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(s));
        if (!(analytics instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    @Analytics
    private void onAvatarUploadTimeout(String s) {
        // A retry-limit failure gets its own timeout message but the same error event as other
        // avatar failures.
        SnackbarFactory.from(getContext()).builder().message(R.string.avatar_operation_timeout).listener(this).show();
        ContextWrapper analytics;
        if(isAdded()) {
            analytics = getActivity();
        } else {
            analytics = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(s));
        if (!(analytics instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analytics).logEvent("Settings_NameAvatar_Error", params);
        }
    }
}
