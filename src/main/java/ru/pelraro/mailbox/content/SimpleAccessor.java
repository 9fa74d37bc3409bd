/*
 * Wraps the caller's callback with the error listener into a holder, runs the action with it, and
 * turns each kind of access failure the action throws into the matching holder call.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs an action and hands a failed access check to the error listener with the action's
 * callback: sign-in for an unauthorized account, the PIN screen, the permission request, else a plain accessibility error.
 */
@LogConfig(logLevel = Level.D, logTag = "SimpleAccessor")
public class SimpleAccessor {

    private static final Log LOG = Log.getLog(SimpleAccessor.class);

    private final AccessibilityErrorDelegate mErrorListener;
    private final DataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate errorListener, DataManager dataManager) {
        mErrorListener = errorListener;
        mDataManager = dataManager;
    }

    public AccessibilityErrorDelegate getErrorListener() {
        return mErrorListener;
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public void access(AccessibilityAction action, AccessCallBack callBack) {
        doAccess(createAccessHolder(callBack), action);
    }

    /**
     * PermissionException extends AccessibilityException, so it and the other specific types are
     * caught before the general catch to reach their own handlers; the last catch takes any other
     * AccessibilityException, and exceptions of other types pass out to the caller.
     */
    void doAccess(AccessCallBackHolder callBack, AccessibilityAction accessibilityAction) {
        try {
            accessibilityAction.access(callBack);
        } catch (AuthAccess.AuthAccessException e) {
            LOG.d("auth access denied for " + accessibilityAction);
            callBack.onAuthAccessDenied(e.getProfile());
        } catch (PinAccess.PinAccessException e) {
            LOG.d("pin access denied for " + accessibilityAction);
            callBack.onPinAccessDenied();
        } catch (PermissionAccess.PermissionException e) {
            LOG.d("permissions denied for " + accessibilityAction);
            callBack.onPermissionDenied(e.getPermissions());
        } catch (MailboxAccessChecker.DataManagerAccessException e) {
            LOG.d("data manager not ready for " + accessibilityAction);
            // The holder gets this accessor's data manager, not one taken from the exception.
            callBack.onDataManagerNotReady(mDataManager);
        } catch (AccessibilityException e) {
            // Only this fallback logs at error level with the stack trace; the handled cases above
            // log at debug.
            LOG.e("access failed for " + accessibilityAction, e);
            callBack.onAccessibilityException();
        }
    }

    /**
     * A new holder per access call, each pairing the shared error listener with that call's
     * callback.
     */
    AccessCallBackHolder createAccessHolder(AccessCallBack accessCallBack) {
        return new AccessCallBackHolder(mErrorListener, accessCallBack);
    }
}
