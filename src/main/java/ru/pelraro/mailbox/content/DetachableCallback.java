package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.annotation.CheckForNull;

/**
 * Data manager callback bound to an owner that can detach. A result that comes while the owner is
 * attached goes to the owner's call handler, then onAccess; a result with no owner is dropped.
 */
public abstract class DetachableCallback<T, C> implements Detachable<T>, DataManager.Callback<C> {

    private static final long serialVersionUID = -6207374575463564924L;

    /**
     * Transient, so a deserialized callback has no owner until onAttach.
     */
    private transient T mOwner;

    public DetachableCallback(T owner) {
        mOwner = owner;
    }

    @Nullable
    @CheckForNull
    protected T getOwner() {
        return mOwner;
    }

    @NonNull
    protected T getOwnerOrThrow() {
        T owner = getOwner();
        if (owner == null) {
            throw createAccessNullPointerException("getOwnerOrThrow()");
        }
        return owner;
    }

    @Override
    public void onAttach(T owner) {
        mOwner = owner;
    }

    @Override
    public void onDetach() {
        mOwner = null;
    }

    @Override
    public boolean isEmpty() {
        return mOwner == null;
    }

    @Override
    public void handle(DataManager.Call<C> call) {
        T owner = getOwner();
        if (owner != null) {
            call.call(getCallHandler(owner));
            onAccess(owner);
        }
    }

    /**
     * Called after a result reached the owner.
     */
    protected void onAccess(@NonNull T owner) {
    }

    @NonNull
    protected abstract C getCallHandler(@NonNull T owner);

    protected String getDebugInfo(T owner) {
        return String.valueOf(owner);
    }

    protected NullPointerException createAccessNullPointerException(String method) {
        T owner = getOwner();
        return new NullPointerException(getClass().getName() + "." + method + " returned null, owner: "
                + (owner == null ? "detached" : getDebugInfo(owner)));
    }
}
