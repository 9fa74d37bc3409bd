package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.DetachableEventHost;

/**
 * Fragment event whose UI steps survive a screen change: an action arriving while no owner is
 * attached (or the owner is not resumed) is kept and run when an owner is attached again.
 * I is the view interface of the owner the actions are run against.
 */
public abstract class TransitionAccessEvent<T extends Fragment & AccessibilityErrorDelegateFactory & DetachableEventHost, I, C>
        extends FragmentAccessEventBase<T, C> {

    private static final long serialVersionUID = -7405342391562734719L;

    private final List<SerializableRunnable> mPendingActions = new ArrayList<>();

    protected TransitionAccessEvent(T owner) {
        super(owner);
    }

    public abstract I getFragmentAsInterface(Fragment fragment);

    /**
     * Runs the action now when the owner can show it, otherwise keeps it for the next attach. A
     * dialog hands its event on to the screen that takes its result, so the action waits for it.
     */
    protected void handleAction(SerializableRunnable action) {
        T owner = getOwner();
        if (owner != null && owner.isResumed() && !(owner instanceof DialogFragment)) {
            action.run();
        } else {
            synchronized (mPendingActions) {
                mPendingActions.add(action);
            }
        }
    }

    @Override
    public void onAttach(T receiver) {
        super.onAttach(receiver);
        List<SerializableRunnable> pending;
        synchronized (mPendingActions) {
            pending = new ArrayList<>(mPendingActions);
            mPendingActions.clear();
        }
        // Kept actions run in the order they came.
        for (SerializableRunnable action : pending) {
            action.run();
        }
    }

    public interface SerializableRunnable extends Runnable, Serializable {
    }
}
