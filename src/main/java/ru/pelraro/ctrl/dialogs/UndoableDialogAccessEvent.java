/*
 * Access event for dialog fragments that run an undoable mail action and then report it. access
 * stores the Undoable returned by the subclass's getUndoableAction. When the data manager
 * completes, onComplete registers this event in ObjectStorage, dismisses the dialog, detaches, and
 * sends RESULT_OK with the editor factory and the registry id. As an UndoPreparedListener it also
 * queues UndoReadyPending or UndoCancelledPending through handleAction, so that the owner, seen as
 * an UndoNotifier, shows or hides the undo offer.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.DetachableEventHost;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoNotifier;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.TransitionAccessEvent;
import ru.pelraro.sound.Sound;
import ru.pelraro.util.ObjectStorage;

public abstract class UndoableDialogAccessEvent<T extends DialogFragment & DetachableEventHost & AccessibilityErrorDelegateFactory>
        extends TransitionAccessEvent<T, UndoNotifier, DataManager.OnCompleteListener> implements
        UndoPreparedListener {

    private static final long serialVersionUID = 2405211726753899154L;
    private final String mMessage;
    private final Sound mSound;
    /**
     * Optional second listener, which getUndoListeners places after this event when it is not
     * null.
     */
    private final UndoPreparedListener mExtraListener;

    /**
     * Set by access; because it is transient it is not written when the event is serialized, so it
     * reads null after deserialization.
     */
    private transient Undoable mUndoableAction;

    protected UndoableDialogAccessEvent(T fragment, String message, UndoPreparedListener undoListener) {
        this(fragment, message, null, undoListener);
    }

    protected UndoableDialogAccessEvent(T fragment, String message, Sound sound, UndoPreparedListener undoListener) {
        super(fragment);
        mMessage = message;
        mSound = sound;
        mExtraListener = undoListener;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        mUndoableAction = getUndoableAction(holder);
    }

    @Override
    public UndoNotifier getFragmentAsInterface(Fragment target) {
        // The target fragment has to implement UndoNotifier; any other fragment throws
        // ClassCastException here.
        return (UndoNotifier) target;
    }

    @Override
    public void handle(DataManager.Call<DataManager.OnCompleteListener> call) {
        @SuppressWarnings("unchecked")
        T owner = getOwner();
        // With no owner the call is dropped, so no handler receives the completion.
        if (owner != null) {
            call.call(getCallHandler(owner));
        }
    }

    @Override
    public boolean onCancelled() {
        DialogFragment owner = (DialogFragment) getOwner();
        if (owner != null) {
            owner.dismissAllowingStateLoss();
        }
        return true;
    }

    protected Intent getResultIntent() {
        final Intent intent = new Intent();
        // Needs the owner to be an UndoDialogFragment whatever T is, and passes its editor factory
        // back under "editor_factory".
        final UndoDialogFragment fragment = (UndoDialogFragment) getOwnerOrThrow();
        final EditorFactory callback = fragment.getEditorFactory();
        intent.putExtra("editor_factory", callback);
        return intent;
    }

    @NonNull
    @Override
    protected DataManager.OnCompleteListener getCallHandler(@NonNull final T fragment) {
        return new DataManager.OnCompleteListener() {
            @Override
            public void onCompleted() {
                onComplete(fragment);
            }
        };
    }

    protected void onComplete(@NonNull T fragment) {
        final Intent intent = getResultIntent();
        Context context = getAppContext();
        if (context != null) {
            ObjectStorage registry = ObjectStorage.from(context);
            // The event registers itself so that a receiver can look it up again by the string id
            // stored under "extra_undo"; without an app context that extra is simply absent.
            intent.putExtra("extra_undo", String.valueOf(registry.register(UndoableDialogAccessEvent.this).intValue()));
        }
        // Dismissal and onDetach happen before the result is sent, and only dialogs that implement
        // ResultReceiverDialog receive it.
        fragment.dismissAllowingStateLoss();
        onDetach();
        if (fragment instanceof ResultReceiverDialog) {
            ((ResultReceiverDialog) fragment).sendResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public final void onUndoPrepared() {
        // Copies the current Undoable, message and sound into a serializable pending step; the
        // Undoable field there is transient as well.
        handleAction(new UndoReadyPending(mUndoableAction, mMessage, mSound));
    }

    @Override
    public final void onUndoCancelled() {
        handleAction(new UndoCancelledPending());
        // After hiding the undo offer, the event marks itself complete; the ready path does not do
        // this.
        onEventComplete();
    }

    protected List<UndoPreparedListener> getUndoListeners() {
        if (mExtraListener != null) {
            // This event comes first and the extra listener second; without an extra listener the
            // list holds only this event.
            return Arrays.asList(this, mExtraListener);
        }
        return Collections.singletonList((UndoPreparedListener) this);
    }

    /**
     * Subclasses start the action on the data manager and return its Undoable, which access keeps
     * for onUndoPrepared.
     */
    abstract Undoable getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException;

    private class UndoReadyPending implements TransitionAccessEvent.SerializableRunnable {

        private static final long serialVersionUID = 6505389667963956874L;
        private final String mMessage;
        private final Sound mSound;
        private final transient Undoable mUndoable;

        private UndoReadyPending(Undoable undoable, String message, Sound sound) {
            mUndoable = undoable;
            mMessage = message;
            mSound = sound;
        }

        @Override
        public void run() {
            // Looks up the owner when the step runs and passes it the captured undo data through
            // onUndoAvailable.
            getFragmentAsInterface((Fragment) getOwner()).onUndoAvailable(mUndoable, mMessage, mSound);
        }
    }

    private class UndoCancelledPending implements TransitionAccessEvent.SerializableRunnable {

        private static final long serialVersionUID = -4986168142268952406L;

        @Override
        public void run() {
            getFragmentAsInterface((Fragment) getOwner()).onUndoHidden();
        }
    }

    @Override
    public void onUndoRun(@NonNull Context context) {

    }
}
