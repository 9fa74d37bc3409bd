package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.PinValidationService;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinValidateActivity;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AuthAccessProcessor;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccessProcessor;
import ru.pelraro.mailbox.content.FolderAccessProcessor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Base of the mail screens. It runs access work through its accessor and resolves denied accesses:
 * sign-in and folder password through the processors, the PIN screen, runtime permissions; a
 * denial that comes while the screen is paused waits for the next resume.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseMailActivity")
public class BaseMailActivity extends AppCompatActivity implements AccessibilityErrorDelegate,
        AuthAccessProcessor.Host, FolderAccessProcessor.Host, ResultReceiverDialog.DialogResultReceiver {

    private static final Log LOG = Log.getLog(BaseMailActivity.class);

    private final AuthAccessProcessor mAuthAccessProcessor = new AuthAccessProcessor();
    private final FolderAccessProcessor mFolderAccessProcessor = new FolderAccessProcessor();
    private final List<AuthAccessProcessor.LogoutObserver> mLogoutObservers = new ArrayList<>();
    private final List<AccessCallBack> mNotResumedCallBacks = new ArrayList<>();

    private SimpleAccessor mAccessor;
    private AccessCallBack mPinCallBack;
    private boolean mPinShown;
    private AccessCallBack mPermissionCallBack;
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate: the fragments a recreation restores look the accessor up as they attach.
        mAccessor = new SimpleAccessor(this, getDataManager());
        super.onCreate(savedInstanceState);
        mAuthAccessProcessor.setHost(this);
        mFolderAccessProcessor.setHost(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        validatePinIfNeeded();
        // Denials held while paused are resolved now.
        mAuthAccessProcessor.notifyHostStateChanged();
        mFolderAccessProcessor.notifyHostStateChanged();
        List<AccessCallBack> callBacks = new ArrayList<>(mNotResumedCallBacks);
        mNotResumedCallBacks.clear();
        for (AccessCallBack callBack : callBacks) {
            callBack.onAccessed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAuthAccessProcessor.setHost(null);
        mFolderAccessProcessor.setHost(null);
    }

    public SimpleAccessor getSimpleAccessor() {
        return mAccessor;
    }

    /**
     * Runs the event through this screen's accessor; without a callback of its own the event
     * answers for itself.
     */
    public void processEvent(AccessEvent<?> event, AccessCallBack callBack) {
        mAccessor.access(event, callBack != null ? callBack : event);
    }

    private final DataManagerAccessProcessor mDataManagerAccessProcessor = new DataManagerAccessProcessor();

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getApplicationContext());
    }

    public Context getContext() {
        return this;
    }

    @Override
    public BaseMailActivity getActivity() {
        return this;
    }

    @Override
    public AccountManagerWrapper getAccountManager() {
        return Authenticator.getAccountManagerWrapper(this);
    }

    @Override
    public boolean isActivityResumed() {
        return mResumed;
    }

    @Override
    public Collection<AuthAccessProcessor.LogoutObserver> getLogoutObservers() {
        return mLogoutObservers;
    }

    public boolean isActivityOnTop() {
        return ((MailApplication) getApplication()).getLifecycleHandler().isActivityOnTop(this);
    }

    public int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Follows the screen rotation setting: with rotation off the screen keeps the orientation it
     * has now.
     */
    public void updateOrientation() {
        setRequestedOrientation(BaseSettingsActivity.isScreenRotationEnabled(this)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * With a PIN set and the app locked, the PIN screen is shown before this screen is used.
     */
    protected void validatePinIfNeeded() {
        if (ProtectionSettingsActivity.isPinEnabled(this)
                && !Locator.from(getApplicationContext()).locate(PinValidationService.class).isUnlocked()) {
            onPinAccessDenied(null);
        }
    }

    /**
     * Called by a screen at the end of its onCreate, once its content is set or it has finished;
     * screens override it to act on the completed setup.
     */
    protected void onCreateFinished() {
    }

    @Override
    public void addFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Puts the screen's content fragment into its container.
     */
    protected void addFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Screens that show the folder reload it first; here there is nothing to reload.
     */
    @Override
    public void refreshFolder(MailBoxFolder folder) {
        mFolderAccessProcessor.onFolderRefreshed(folder);
    }

    /**
     * Whether a broken mail list may restart the app from the top; screens that must stay as they
     * are override this.
     */
    public boolean isRestartDisabled() {
        return false;
    }

    /**
     * A folder reloaded after its folder login: the accesses waiting for it are retried.
     */
    public void onFolderRefreshed(MailBoxFolder folder) {
        mFolderAccessProcessor.onFolderRefreshed(folder);
    }

    /**
     * Where the folder password dialogs report the end of a folder login.
     */
    protected FolderLoginCallback getFolderCallbacks() {
        return mFolderAccessProcessor;
    }

    @Override
    public void onFolderAccessDenied() {
        LOG.d("folder access denied, asking for the folder password");
    }

    public void handleAuthAccessDenied(MailboxProfile profile) {
        onAuthAccessDenied(null, profile);
    }

    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        mAuthAccessProcessor.onAuthAccessDenied(callBack, profile);
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        mFolderAccessProcessor.onFolderAccessDenied(callBack, folder);
    }

    @Override
    public void onPinAccessDenied(AccessCallBack callBack) {
        // One PIN screen at a time; a later denial with a callback replaces the callback it answers.
        if (callBack != null) {
            mPinCallBack = callBack;
        }
        if (!mPinShown) {
            mPinShown = true;
            startActivityForResult(new Intent(this, PinValidateActivity.class), RequestCode.VALIDATE_PIN.id());
        }
    }

    @Override
    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        mPermissionCallBack = callBack;
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        ActivityCompat.requestPermissions(this, names, RequestCode.GET_PERMISSIONS_FOR_ACTIVITY.id());
    }

    @Override
    public void onDataManagerNotReady(final AccessCallBack callBack, DataManager dataManager) {
        LOG.w("data manager not ready");
        if (!(callBack instanceof AccessibilityAction)) {
            mDataManagerAccessProcessor.onDataManagerNotReady(callBack, dataManager);
            return;
        }
        // An event is its own callback: once the data manager is ready it runs again.
        final AccessibilityAction action = (AccessibilityAction) callBack;
        mDataManagerAccessProcessor.onDataManagerNotReady(new AccessCallBack() {
            @Override
            public void onAccessed() {
                getSimpleAccessor().access(action, callBack);
            }

            @Override
            public void onAccessDenied() {
                callBack.onAccessDenied();
            }

            @Override
            public boolean onCancelled() {
                return callBack.onCancelled();
            }
        }, dataManager);
    }

    @Override
    public void onAccessibilityException(AccessCallBack callBack) {
        cancel(callBack);
    }

    @Override
    public void onActivityNotResumed(AccessCallBack callBack) {
        if (callBack != null) {
            mNotResumedCallBacks.add(callBack);
        }
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        LOG.w("cannot resolve folder " + folderId);
        cancel(callBack);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.VALIDATE_PIN.id()) {
            if (resultCode == 7629) {
                // The prompt's "Forgot your PIN?" › Sign out: the PIN goes, every account signs out, the sign-in follows.
                getDataManager().getPinStorage().clearPin(null);
                getDataManager().requestLogoutAll();
                SplashScreenActivity.startLogoutActivity(this, null);
            }
            AccessCallBack callBack = mPinCallBack;
            mPinCallBack = null;
            mPinShown = false;
            if (resultCode == Activity.RESULT_OK && callBack instanceof AccessibilityAction) {
                // An event is its own callback: with the PIN entered it runs again.
                getSimpleAccessor().access((AccessibilityAction) callBack, callBack);
            } else {
                resolve(callBack, resultCode == Activity.RESULT_OK);
            }
            onRequestResult(RequestCode.VALIDATE_PIN, resultCode, data);
        } else {
            onRequestResult(RequestCode.from(requestCode), resultCode, data);
        }
    }

    /**
     * The result of a request this screen started (other than the PIN check).
     */
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCode.GET_PERMISSIONS_FOR_ACTIVITY.id()) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            AccessCallBack callBack = mPermissionCallBack;
            mPermissionCallBack = null;
            if (granted && callBack instanceof AccessibilityAction) {
                // An event is its own callback: with the permissions granted it runs again.
                getSimpleAccessor().access((AccessibilityAction) callBack, callBack);
            } else {
                resolve(callBack, granted);
            }
        }
    }

    private void resolve(AccessCallBack callBack, boolean accessed) {
        if (callBack == null) {
            return;
        }
        if (accessed) {
            callBack.onAccessed();
        } else {
            callBack.onCancelled();
        }
    }

    private void cancel(AccessCallBack callBack) {
        if (callBack != null) {
            callBack.onCancelled();
        }
    }
}
