/*
 * Common base for fluent editors. It stores optional settings chosen by the caller (undo listener,
 * complete callback, search-folder flag, command submitter) and returns the concrete editor from
 * each setter via thisImpl, so calls can be chained. Subclasses read these settings back and send
 * their commands through submit, which needs a submitter set beforehand.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorCommandSubmitter;

abstract class BaseEditor<T extends BaseEditor<?>> extends ActionBuilderImpl<T> implements Editor<T> {

    @Nullable
    private DataManager.Callback<DataManager.OnCompleteListener> mCompleteListener;
    private UndoPreparedListener mUndoListener;
    private boolean mShouldPerformUndoWaiting;
    @Nullable
    private EditorCommandSubmitter mCommandSubmitter;
    private boolean mIsSearchFolderContext;

    public BaseEditor(Context context, CommonDataManager manager) {
        super(context, manager);
    }

    @Override
    public T withUndoListener(UndoPreparedListener listener) {
        mUndoListener = listener;
        // Setting a listener also turns on undo waiting, so withUndoListener implies withUndo.
        mShouldPerformUndoWaiting = true;
        return thisImpl();
    }

    @Override
    public T withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> completeListener) {
        mCompleteListener = completeListener;
        return thisImpl();
    }

    @Nullable
    protected DataManager.Callback<DataManager.OnCompleteListener> getCompleteListener() {
        return mCompleteListener;
    }

    @Override
    public T withUndo() {
        mShouldPerformUndoWaiting = true;
        return thisImpl();
    }

    @Override
    public T withSearchFolderContext(boolean isSearchFolderContext) {
        mIsSearchFolderContext = isSearchFolderContext;
        return thisImpl();
    }

    public boolean isSearchFolderContext() {
        return mIsSearchFolderContext;
    }

    public UndoPreparedListener getUndoListener() {
        return mUndoListener;
    }

    @Override
    public T withRequestSubmitter(EditorCommandSubmitter requestSubmitter) {
        mCommandSubmitter = requestSubmitter;
        return thisImpl();
    }

    protected boolean shouldPerformUndoWaiting() {
        return mShouldPerformUndoWaiting;
    }

    <V> Undoable submit(Command<?, ?> command, Class<V> aClass) throws AccessibilityException {
        // withRequestSubmitter must be called before any action; otherwise every submit fails with
        // a RuntimeException instead of running the command.
        if (mCommandSubmitter == null) {
            throw new RuntimeException("Cannot submit undoable command");
        }

        return mCommandSubmitter.submitRequest(command, aClass);
    }
}
