/*
 * Base access event tied to an activity held in a transient field. onDetach clears it, onAttach
 * rebinds it and rejects null, and isEmpty reports whether it is unbound. Most callbacks are
 * empty, onCancelled logs and returns true, and onAccessDenied only logs. Subclasses get the
 * activity through getActivity and may see null after detach.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ActivityAccessEvent")
public abstract class AuthAccessEvent<T extends BaseMailActivity> implements AccessEvent<T> {

    private static final long serialVersionUID = 4528590624445662713L;
    private static final transient Log LOG = Log.getLog(BaseAccessEvent.class);
    /**
     * Transient, so it is null after deserialization until onAttach runs.
     */
    private transient T mActivity;

    public AuthAccessEvent(T activity) {
        mActivity = activity;
    }

    protected T getActivity() {
        return mActivity;
    }

    @Override
    public void onAccessed() {

    }

    @Override
    public boolean onCancelled() {
        LOG.d("onCancelled this " + this);
        return true;
    }

    @Override
    public void onAccessDenied() {
        LOG.d("onAccessedDenied this " + this);
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {

    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {

    }

    @Override
    public void onAccessibilityException(AccessCallBack callBack) {

    }

    @Override
    public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {

    }

    @Override
    public void onDetach() {
        mActivity = null;
    }

    @Override
    public void onAttach(T reference) {
        // Rejecting null keeps onDetach as the only way to unbind.
        if (reference == null) {
            throw new IllegalArgumentException("reference == null");
        }
        mActivity = reference;
    }

    @Override
    public boolean isEmpty() {
        return mActivity == null;
    }

    @Override
    public void onPinAccessDenied(AccessCallBack accessCallBack) {

    }

    @Override
    public void onCannotResolveFolder(AccessCallBack accessCallBack, long id) {

    }

    @Override
    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {

    }

    @Override
    public void onActivityNotResumed(AccessCallBack accessCallBack) {

    }
}
