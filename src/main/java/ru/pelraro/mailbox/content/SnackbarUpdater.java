/*
 * Keeps at most one snackbar on screen and ranks transient messages above one permanent message. A
 * shown transient is recorded in mActualTransientParam, later transients wait in mQueue, and the
 * permanent is held in mPermanentParams, paused while transients take the screen. Each hide ends
 * in onHide, which clears what just left and shows the next queued transient, or else shows the
 * held permanent again. So show, hide and update mostly record state or call hideSnackBar, and
 * onHide makes the switch.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.LinkedList;

import ru.pelraro.fragments.mailbox.SnackbarMessage;

public class SnackbarUpdater extends BaseSnackBarUpdater {
    private LinkedList<SnackbarMessage> mQueue = new LinkedList<>();
    private SnackbarMessage mActualTransientParam;
    private SnackbarMessage mPermanentParams;
    /**
     * True while the permanent is kept but off screen. It is set when a transient displaces the
     * permanent and cleared when the permanent is shown again or forgotten.
     */
    private boolean mPaused;

    public SnackbarUpdater(ViewGroup container, LayoutInflater inflater, Context context) {
        super(container, inflater, context);
    }

    public SnackbarUpdater(ViewGroup container, LayoutInflater inflater, Context context, @IdRes int snackBarResId) {
        super(container, inflater, context, snackBarResId);
    }

    @Override
    public void show(SnackbarMessage params) {
        if (isSnackBarOnScreen()) {
            selectStrategy(params).handle(this, params);
        } else {
            showWithRecord(params);
        }
    }

    public void hide(@NonNull SnackbarMessage params) {
        // Messages are matched by identity here. A shown message is only hidden, and onHide then
        // clears its record and shows what comes next.
        if (params == mActualTransientParam) {
            hideSnackBar();
        } else if (params == mPermanentParams) {
            if (isCurrentlyShownPermanent()) {
                hideSnackBar();
            } else {
                mPermanentParams = null;
                mPaused = false;
            }
        } else {
            mQueue.remove(params);
        }
    }

    private boolean isCurrentlyShownPermanent() {
        // A paused permanent is sliding out or waiting behind transients, so it is not on screen.
        return mActualTransientParam == null && mPermanentParams != null && !mPaused;
    }

    private boolean isCurrentlyShownTransient() {
        return mActualTransientParam != null;
    }

    /**
     * Puts newParam in whichever slot holds oldParam. If no slot holds oldParam, it is removed
     * from the queue if present and newParam goes through show.
     */
    public void update(SnackbarMessage oldParam, SnackbarMessage newParam) {
        if (mActualTransientParam == oldParam) {
            stopTimer();
            mActualTransientParam = null;
            showWithRecord(newParam);
        } else if (mPermanentParams == oldParam) {
            if (isCurrentlyShownPermanent()) {
                mPermanentParams = null;
                showWithRecord(newParam);
            } else if (newParam.isTransient()) {
                // The permanent behind the transients is gone; the new transient waits its turn.
                mPermanentParams = null;
                mPaused = false;
                queue(newParam);
            } else {
                mPermanentParams = newParam;
            }
        } else {
            mQueue.remove(oldParam);
            show(newParam);
        }
    }

    private void pausePermanent() {
        mPaused = true;
        hideSnackBar();
    }

    /**
     * Chooses from the incoming message's type and whether a transient is recorded as shown; it is
     * reached only while a snackbar is on screen. Example: a transient that arrives over a shown
     * permanent pauses it, while a permanent that arrives over a permanent is dropped.
     */
    private Strategy selectStrategy(SnackbarMessage params) {
        boolean canRoughlyBeSubstitudedWithPermanent = params.isTransient();
        boolean isTransientShown = isCurrentlyShownTransient();
        if (canRoughlyBeSubstitudedWithPermanent && isTransientShown) {
            return Strategy.ADD_TO_QUEUE;
        }
        if (canRoughlyBeSubstitudedWithPermanent) {
            return Strategy.PAUSE_PERMANENT_START_TRANSIENT;
        }
        if (isTransientShown) {
            return Strategy.WAIT_END_OF_TRANSIENTS;
        }
        return Strategy.REJECT_STRATEGY;
    }

    private void showWithRecord(SnackbarMessage params) {
        setParams(params);
        super.show(params);
    }

    private void setParams(SnackbarMessage params) {
        if (params.isTransient()) {
            mActualTransientParam = params;
        } else {
            mPermanentParams = params;
        }
    }

    @Override
    public void onHide() {
        // If a transient was recorded, that is what left. Otherwise the permanent left, and it is
        // kept only if it was paused rather than dismissed.
        super.onHide();
        if (mActualTransientParam != null) {
            mActualTransientParam = null;
        } else if (!mPaused) {
            mPermanentParams = null;
        }
        // Queued transients come before the held permanent. Example: permanent P paused for
        // transient T makes T show here; when T hides the queue is empty, so P is unpaused and
        // shown again.
        SnackbarMessage params = mQueue.poll();
        if (params != null) {
            showWithRecord(params);
        } else if (mPermanentParams != null) {
            mPaused = false;
            showWithRecord(mPermanentParams);
        }
    }

    private void queue(SnackbarMessage msg) {
        // Skips a message that is already queued or equal to the shown transient, so repeated show
        // calls do not stack duplicates.
        if (!mQueue.contains(msg) && (mActualTransientParam == null || !mActualTransientParam.equals(msg))) {
            mQueue.add(msg);
        }
    }

    private enum Strategy {
        ADD_TO_QUEUE {
            @Override
            public void handle(SnackbarUpdater params, SnackbarMessage msg) {
                params.queue(msg);
            }
        },
        PAUSE_PERMANENT_START_TRANSIENT {
            @Override
            public void handle(SnackbarUpdater params, SnackbarMessage msg) {
                params.queue(msg);
                // Queueing has to come first: hiding the permanent leads to onHide, which polls
                // the queue and shows this transient.
                params.pausePermanent();
            }
        },
        WAIT_END_OF_TRANSIENTS {
            @Override
            public void handle(SnackbarUpdater params, SnackbarMessage msg) {
                // Only the first permanent that arrives during transients is kept; later ones are
                // dropped.
                if (params.mPermanentParams == null) {
                    params.mPermanentParams = msg;
                }
            }
        },
        REJECT_STRATEGY {
            @Override
            public void handle(SnackbarUpdater params, SnackbarMessage msg) {

            }
        };

        public abstract void handle(SnackbarUpdater params, SnackbarMessage msg);
    }
}
