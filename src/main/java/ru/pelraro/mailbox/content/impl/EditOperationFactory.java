/*
 * Builds edit operations that run later against a data manager, each through an editor taken from
 * the stored EditorFactory. Each factory method returns a new operation object holding only that
 * factory and a short label passed to EditOperation. On execute, an editor is created for the
 * given data manager, the completion callback and access callback are attached, and then the edit
 * is run.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

public class EditOperationFactory {

    private final EditorFactory mEditorFactory;

    public EditOperationFactory(EditorFactory editorFactory) {
        mEditorFactory = editorFactory;
    }

    public EditOperation spam() {
        return new SpamEditOperation(mEditorFactory);
    }

    public EditOperation unsubscribe() {
        return new UnsubscribeEditOperation(mEditorFactory);
    }

    private static class UnsubscribeEditOperation extends EditOperation {
        private static final long serialVersionUID = -7330132711411186776L;

        protected UnsubscribeEditOperation(EditorFactory editorFactory) {
            super(editorFactory, "unsubscr");
        }

        @Override
        public void execute(CommonDataManager dataManager, DataManager.Callback<DataManager.OnCompleteListener> onCompleteListenerCallback,
                            AccessCallBackHolder accessCallBack) throws AccessibilityException {
            // Both callbacks must be set before unsubscribe is called, because the edit runs
            // immediately on this editor.
            final Editor<?> editor = getEditorFactory().edit(dataManager)
                    .withCompleteListener(onCompleteListenerCallback).withAccessCallBack(accessCallBack);
            editor.unsubscribe();
        }
    }

    private static class SpamEditOperation extends EditOperation {

        private static final long serialVersionUID = 5887466683341467451L;

        protected SpamEditOperation(EditorFactory editorFactory) {
            super(editorFactory, "markSpam");
        }

        @Override
        public void execute(CommonDataManager dataManager, DataManager.Callback<DataManager.OnCompleteListener> onCompleteListenerCallback,
                            AccessCallBackHolder accessCallBack) throws AccessibilityException {
            final Editor<?> editor = getEditorFactory().edit(dataManager)
                    .withCompleteListener(onCompleteListenerCallback).withAccessCallBack(accessCallBack);
            // The Undoable returned by spam() is discarded, so this operation offers no undo to
            // its caller.
            editor.spam();
        }
    }
}
