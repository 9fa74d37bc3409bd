package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.AuthAccessEvent;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.PinAccess;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Screen that needs a signed-in, unlocked account: each resume checks access first and goes on
 * (onAccessResumed) only when it is granted, after sign-in or the PIN if need be; giving up closes
 * the screen. Its access events run through an OwnerActivity fragment.
 */
@LogConfig(logLevel = Level.D, logTag = "AccessActivity")
public abstract class AccessActivity extends BaseMailActivity {

    private static final Log LOG = Log.getLog(AccessActivity.class);

    private final AccessCallBack mResumeCallBack = new AccessCallBack() {
        @Override
        public void onAccessed() {
            resumeAccess();
        }

        @Override
        public void onAccessDenied() {
        }

        @Override
        public boolean onCancelled() {
            finish();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // A recreated activity gets its owner back from the fragment manager, events included.
        if (fm.findFragmentByTag(OwnerActivity.TAG) == null) {
            fm.beginTransaction().add(new OwnerActivity(), OwnerActivity.TAG).commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAccess();
    }

    private void resumeAccess() {
        try {
            checkAccessibility();
            onAccessResumed();
        } catch (AuthAccess.AuthAccessException e) {
            onAuthAccessDenied(mResumeCallBack, e.getProfile());
        } catch (PinAccess.PinAccessException e) {
            onPinAccessDenied(mResumeCallBack);
        } catch (AccessibilityException e) {
            LOG.e("access check failed", e);
            onAccessibilityException(mResumeCallBack);
        }
    }

    /**
     * The current account must be signed in and the PIN, if set, entered.
     */
    protected void checkAccessibility() throws AccessibilityException {
        new AuthAccess(this, getDataManager().getMailboxContext()).checkAccess();
        new PinAccess(this).checkAccess();
    }

    /**
     * Called on each resume once access is granted.
     */
    public void onAccessResumed() {
    }

    public OwnerActivity getOwner() {
        return (OwnerActivity) getSupportFragmentManager().findFragmentByTag(OwnerActivity.TAG);
    }

    public void startAccessEvent(BaseAccessEvent event) {
        getOwner().runAccessEvent(event);
    }

    public void startAccessEvent(AuthAccessEvent<?> event) {
        getSimpleAccessor().access(event, event);
    }
}
