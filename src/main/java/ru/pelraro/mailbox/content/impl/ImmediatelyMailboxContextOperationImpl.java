/*
 * Base for mailbox operations that finish immediately. On submit they report RESULT_OK, with the
 * editor factory from their arguments attached, and then run a subclass hook. The result goes to a
 * target fragment's onActivityResult, or to a dialog result receiver when there is no target
 * fragment. The nested Builder checks which collaborators are present and packs folder id, editor
 * factory, undo string provider, undo listener and move dialog factory into one argument Bundle.
 * It then passes that Bundle, with the routing values, to a subclass's createInstance. Subclasses
 * read their settings back through the protected getters.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.Serializable;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.ImmediatelyMailboxContextOperation;
import ru.pelraro.ui.RequestCode;

public abstract class ImmediatelyMailboxContextOperationImpl implements ImmediatelyMailboxContextOperation {
    /**
     * Keys under which getBundle stores the builder's values; the getters and subclasses read them
     * back through the same constants.
     */
    static final String EXTRA_MOVE_DIALOG_FACTORY = "move_dialog_factory";
    static final String EXTRA_UNDO_MESSAGES_PROVIDER = "undo_messages_provider";
    static final String EDITOR_FACTORY_EXTRA_KEY = "editor_factory";
    private static final String EXTRA_FOLDER_ID = "folder_id";
    public static final String EXTRA_UNDO_PREPARED_LISTENER = "extra_undo_prepared_listener";

    @NonNull
    private final Bundle mArguments;
    @Nullable
    private final ResultReceiverDialog.DialogResultReceiver mDialogResultReceiver;
    @Nullable
    private final FragmentManager mFragmentManager;
    /**
     * Fallback code for routing results. It is used with the dialog receiver, and with the target
     * when the target carries no code of its own.
     */
    private final RequestCode mRequestCode;
    @Nullable
    private final TargetFragAndCode mTarget;

    /**
     * Stores the values as given; Builder.build runs the null checks before its createInstance
     * call passes them here.
     */
    protected ImmediatelyMailboxContextOperationImpl(@NonNull Bundle arguments , @Nullable RequestCode requestCode,
                                                   @Nullable TargetFragAndCode target,
                                                   @Nullable ResultReceiverDialog.DialogResultReceiver receiver,
                                                   @Nullable FragmentManager fragmentManager) {
        mArguments = arguments;
        mRequestCode = requestCode;
        mTarget = target;
        mDialogResultReceiver = receiver;
        mFragmentManager = fragmentManager;
    }

    /**
     * Each overload extends the next shorter one, so every bundle holds the folder id and later
     * values are added on top. A null value is stored under its key rather than skipped.
     */
    protected static Bundle getBundle(long folderId) {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_FOLDER_ID, folderId);
        return bundle;
    }

    /**
     * Returns null when nothing is stored under the key. getEntity depends on a value being
     * present, which build ensures by requiring a non-null editor factory.
     */
    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable(EDITOR_FACTORY_EXTRA_KEY);
    }

    protected static Bundle getBundle(long folderId, EditorFactory editorFactory) {
        Bundle extras = getBundle(folderId);
        extras.putSerializable(EDITOR_FACTORY_EXTRA_KEY, editorFactory);
        return extras;
    }

    protected static Bundle getBundle(long folderId, EditorFactory editorFactory, UndoStringProvider provider) {
        Bundle extras = getBundle(folderId, editorFactory);
        extras.putSerializable(EXTRA_UNDO_MESSAGES_PROVIDER, provider);
        return extras;
    }

    protected static Bundle getBundle(long folderId, EditorFactory editorFactory, UndoStringProvider provider, MoveCompleteDialogAbstractFactory dialogFactory) {
        Bundle extras = getBundle(folderId, editorFactory, provider);
        extras.putSerializable(EXTRA_MOVE_DIALOG_FACTORY, dialogFactory);
        return extras;
    }

    protected static Bundle getBundle(long folderId, EditorFactory editorFactory,
                                      UndoStringProvider provider, UndoPreparedListener listener,
                                      MoveCompleteDialogAbstractFactory dialogFactory) {
        Bundle extras = getBundle(folderId, editorFactory, provider, dialogFactory);
        extras.putSerializable(EXTRA_UNDO_PREPARED_LISTENER, listener);
        return extras;
    }

    /**
     * May be null, because build stores the dialog factory without checking it.
     */
    protected MoveCompleteDialogAbstractFactory getDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) getArguments().getSerializable(EXTRA_MOVE_DIALOG_FACTORY);
    }

    protected EntityAction.Entity getEntity() {
        return getEditorFactory().getEntity();
    }

    /**
     * Final so the result is always reported before subclass work. The editor factory is copied
     * into a fresh Intent under the same key and sent with RESULT_OK; only then does
     * submitInternal run.
     */
    @Override
    public final void submit() {
        Serializable extra = getArguments().getSerializable(EDITOR_FACTORY_EXTRA_KEY);
        sendResult(Activity.RESULT_OK, new Intent().putExtra(EDITOR_FACTORY_EXTRA_KEY, extra), mDialogResultReceiver);
        submitInternal();
    }

    /**
     * Hook for subclass work after the result has been delivered; it does nothing by default.
     */
    protected void submitInternal() {}

    @NonNull
    public Bundle getArguments() {
        return mArguments;
    }

    public RequestCode getRequestCode() {
        return mRequestCode;
    }

    /**
     * Returns null both when no target was set and when setTarget was given a null fragment; in
     * either case sendResult falls back to the dialog receiver.
     */
    @Nullable
    public Fragment getTarget() {
        return mTarget == null ? null :mTarget.mFragment;
    }

    private int getTargetRequestCode() {
        // Call only when a target exists. The builder accepts a target with a null request code
        // when a separate request code is set, and then that request code is used.
        return (mTarget.mRequestCode != null ? mTarget.mRequestCode : mRequestCode).id();
    }

    @Nullable
    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /**
     * Convenience overload that sends an empty Intent.
     */
    protected void sendResult(int resultCode, ResultReceiverDialog.DialogResultReceiver dialogResultReceiver) {
        sendResult(resultCode, new Intent(), dialogResultReceiver);
    }

    /**
     * Sends to at most one destination: the target fragment with its resolved request code, or
     * else the receiver with this operation's own code. With neither, the result is dropped.
     */
    protected void sendResult(int resultCode, Intent intent, ResultReceiverDialog.DialogResultReceiver dialogResultReceiver) {
        if (getTarget() == null) {
            if (dialogResultReceiver != null) {
                dialogResultReceiver.onDialogResult(mRequestCode, resultCode, intent);
            }
        } else {
            getTarget().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }

    /**
     * Pairs the target fragment with an optional request code that overrides the operation's own
     * code for results sent to that fragment.
     */
    protected static class TargetFragAndCode {
        private final Fragment mFragment;
        private final RequestCode mRequestCode;

        private TargetFragAndCode(Fragment fragment, RequestCode requestCode) {
            mFragment = fragment;
            mRequestCode = requestCode;
        }

    }

    /**
     * Collects settings, validates them in build, and relies on subclasses to supply
     * createInstance for the concrete operation.
     */
    public static abstract class Builder<T extends ImmediatelyMailboxContextOperationImpl> {

        @Nullable
        private TargetFragAndCode mTarget;
        /**
         * Stays 0 when setFolderId is never called, and build does not check it.
         */
        private long folderId;
        private UndoStringProvider provider;
        private EditorFactory editorFactory;
        private RequestCode mRequestCode;
        private UndoPreparedListener mExtraListener;
        private MoveCompleteDialogAbstractFactory factory;
        @Nullable
        private FragmentManager mFragmentManager;
        @Nullable
        private ResultReceiverDialog.DialogResultReceiver mDialogResultReceiver;

        public Builder<T> setTarget(@Nullable Fragment fragment, @Nullable RequestCode requestCode) {
            mTarget = new TargetFragAndCode(fragment, requestCode);
            return this;
        }

        public Builder<T> setFolderId(long id) {
            folderId = id;
            return this;
        }

        public Builder<T> setEditorFactory(EditorFactory editorFactory) {
            this.editorFactory = editorFactory;
            return this;
        }

        public Builder<T> setProvider(UndoStringProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder<T> setUndoListener(UndoPreparedListener extraListener) {
            mExtraListener = extraListener;
            return this;
        }

        public Builder<T> setDialogFactory(MoveCompleteDialogAbstractFactory factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> setRequestCode(RequestCode requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public Builder<T> setDialogResultReceiver(@Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver) {
            mDialogResultReceiver = dialogResultReceiver;
            return this;
        }

        public Builder<T> setFragmentManager(@Nullable FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            return this;
        }

        /**
         * Throws NullPointerException when the fragment manager, editor factory or undo string
         * provider is missing, or when no usable route and code exist. Example:
         * setTarget(fragment, null) plus setRequestCode(code), with no receiver, fails the
         * receiver check, because that check needs the target's own code.
         */
        public final ImmediatelyMailboxContextOperation build() {
            checkNotNullReceiver(mDialogResultReceiver, mTarget);
            checkNotNull(mFragmentManager);
            checkNotNull(editorFactory);
            checkNotNull(provider);
            checkNotNullCode(mRequestCode, mTarget);
            final Bundle bundle = getBundle(folderId,  editorFactory, provider, mExtraListener, factory);
            return createInstance(bundle, mRequestCode, mTarget, mDialogResultReceiver, mFragmentManager);
        }

        /**
         * Passes when a request code was set on the builder or the target carries one, so
         * getTargetRequestCode and the receiver path always have a code to use.
         */
        private static void checkNotNullCode(RequestCode requestCode, TargetFragAndCode target) {
            if (requestCode == null && (target == null || target.mRequestCode == null)) {
                throw new NullPointerException("");
            }
        }

        /**
         * Requires a receiver unless there is a target with its own request code. The returned
         * value is always true; only the exception matters.
         */
        private static boolean checkNotNullReceiver(ResultReceiverDialog.DialogResultReceiver dialogResultReceiver, TargetFragAndCode target) {
            if (dialogResultReceiver == null && (target == null || target.mRequestCode == null)) {
                throw new NullPointerException("");
            }
            return true;
        }

        private static <T> boolean checkNotNull(T t) {
            if (t == null) {
                throw new NullPointerException("variable must be not null");
            }
            return true;
        }

        /**
         * Subclass hook that receives the packed bundle and the routing values unchanged; build
         * calls it only after every check has passed.
         */
        protected abstract T createInstance(Bundle bundle, RequestCode requestCode,
                                            TargetFragAndCode target,
                                            @Nullable ResultReceiverDialog.DialogResultReceiver receiver,
                                            @Nullable FragmentManager fragmentManager);
    }
}
