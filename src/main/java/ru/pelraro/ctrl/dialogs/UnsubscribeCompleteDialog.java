/*
 * Progress dialog that unsubscribes using an EditorFactory passed in its arguments, and returns
 * that same factory as its result. createWithFactory stores the factory under "editor_factory",
 * and createEvent starts UnsubscribeMailEvent. That event's access builds an Editor with itself as
 * the completion listener. On completion the dialog dismisses itself and sends RESULT_OK with the
 * factory, while cancelling only dismisses it.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UnsubscribeCompleteDialog")
public class UnsubscribeCompleteDialog extends BaseProgressDialog {

    private static final Log log = Log.getLog(UnsubscribeCompleteDialog.class);


    public static BaseProgressDialog createWithFactory(EditorFactory factory) {
        UnsubscribeCompleteDialog dialog = new UnsubscribeCompleteDialog();
        Bundle args = new Bundle();
        args.putSerializable("editor_factory", factory);
        dialog.setArguments(args);
        return dialog;
    }


    private EditorFactory getEditorFactory() {
        // Works only for instances made by createWithFactory; otherwise getArguments returns null
        // and this call throws NullPointerException.
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new UnsubscribeMailEvent(this));
    }


    private static class UnsubscribeMailEvent extends FragmentAccessEvent<UnsubscribeCompleteDialog, DataManager.OnCompleteListener> {


        private static final long serialVersionUID = -7140088876642732299L;

        protected UnsubscribeMailEvent(UnsubscribeCompleteDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            UnsubscribeCompleteDialog dialog = getOwnerOrThrow();
            EditorFactory factory = dialog.getEditorFactory();
            ((Editor) factory.edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(holder))
                    .unsubscribe();
        }

        @NonNull
        @Override
        protected DataManager.OnCompleteListener getCallHandler(@NonNull final UnsubscribeCompleteDialog dialog) {
            return new DataManager.OnCompleteListener() {
                @Override
                public void onCompleted() {
                    dialog.dismissAllowingStateLoss();
                    // The receiver gets back the same factory under the same key it was created
                    // with.
                    Intent intent = new Intent().putExtra("editor_factory", dialog.getEditorFactory());
                    dialog.sendResult(Activity.RESULT_OK, intent);
                }
            };
        }

        @Override
        public boolean onCancelled() {
            // The owner can be null once the dialog is gone; then nothing is dismissed, and true
            // is still returned.
            UnsubscribeCompleteDialog dialog = getOwner();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }
    }


}
