/*
 * Holds access callbacks until the processor can resolve them, then sends every stored callback
 * either an access or a cancel outcome. retryAccess and cancelAccess both go through
 * performAction, which stores the action as pending when the state check fails. Later, setHost
 * with a non-null host or notifyHostStateChanged runs the pending action again. Only the pending
 * action survives serialization: the host and the callbacks are transient.
 */
package ru.pelraro.mailbox.content;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AccessProcessor")
public abstract class AccessProcessor<H> implements Serializable {

    private static final long serialVersionUID = -365528203830073937L;
    private static final transient Log LOG = Log.getLog(AccessProcessor.class);

    private transient H mHost;

    private Action mPendingAction;
    private transient List<AccessCallBack> mCallBacks;

    public AccessProcessor() {
        mCallBacks = new ArrayList<>();
    }

    /**
     * Serialization does not run the constructor, so the callback list is rebuilt here. Without
     * it, mCallBacks would be null after deserialization and the next add or performAction would
     * throw NullPointerException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mCallBacks = new ArrayList<>();
    }

    public void setHost(H host) {
        LOG.d("setHost from " + mHost + " to " + host);

        this.mHost = host;
        if (mHost != null) {
            notifyHostStateChanged();
        }
    }

    protected H getHost() {
        return mHost;
    }

    /**
     * Subclasses may override this to need more than a non-null host. A false result makes
     * performAction keep the action pending instead of dispatching it.
     */
    protected boolean isStateGoodEnoughForProblemResolve() {
        return mHost != null;
    }

    protected void addAccessCallback(AccessCallBack callBack) {
        if (callBack != null) {
            mCallBacks.add(callBack);
        }
    }

    public boolean hasPendingActions() {
        return mPendingAction != null;
    }

    /**
     * Returns false only when the action was deferred. The pending slot is cleared first, so a
     * deferred action replaces any earlier one. With no callbacks the action is dropped, not kept.
     * Callbacks are copied and the list cleared before dispatch, so each stored callback is
     * notified once, and callbacks added during dispatch wait for the next action.
     */
    private boolean performAction(Action action) {
        LOG.d("performAction, action = " + action);
        mPendingAction = null;
        if (mCallBacks.isEmpty()) {
            LOG.d("performAction, mCallBacks.isEmpty");
            return true;
        }
        final boolean goodEnough = isStateGoodEnoughForProblemResolve();
        LOG.d("performAction, stateGoodEnoughForProblemResolve = " + goodEnough);
        if (goodEnough) {
            final ArrayList<AccessCallBack> tmp = new ArrayList<>(mCallBacks);
            mCallBacks.clear();
            for (AccessCallBack callBack : tmp) {
                LOG.d("performAction, callback = " + callBack);
                action.perform(callBack);
            }
            return true;
        }
        mPendingAction = action;
        return false;
    }

    protected boolean retryAccess() {
        return performAction(Action.ACCESS);
    }

    protected boolean cancelAccess() {
        return performAction(Action.CANCEL);
    }

    /**
     * Re-running the pending action may store it again if the state check still fails.
     */
    public void notifyHostStateChanged() {
        if (mPendingAction != null) {
            performAction(mPendingAction);
        }
    }

    public void clear() {
        mCallBacks.clear();
    }

    private enum Action {

        ACCESS() {
            @Override
            public void perform(AccessCallBack callback) {
                callback.onAccessed();
            }
        },
        CANCEL() {
            @Override
            public void perform(AccessCallBack callback) {
                callback.onCancelled();
            }
        };

        public abstract void perform(AccessCallBack callback);
    }
}
