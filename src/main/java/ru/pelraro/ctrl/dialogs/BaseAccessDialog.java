package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Progress dialog that runs one access event while it is shown. The title and message come from
 * the arguments built by createArguments; the event is started by createEvent on the first
 * creation only, a recreated dialog gets its running event back from the watcher.
 */
public abstract class BaseAccessDialog extends AbstractAccessDialogFragment {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MESSAGE_ID = "extra_message_id";
    private static final String EXTRA_MESSAGE = "extra_message";

    /**
     * A title of 0 means the dialog has no title.
     */
    protected static Bundle createArguments(int title, int message) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_MESSAGE_ID, message);
        return bundle;
    }

    protected static Bundle createArguments(int title, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putString(EXTRA_MESSAGE, message);
        return bundle;
    }

    protected abstract void createEvent();

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            createEvent();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        Bundle args = getArguments();
        if (args != null) {
            int title = args.getInt(EXTRA_TITLE);
            if (title != 0) {
                dialog.setTitle(title);
            }
            int messageId = args.getInt(EXTRA_MESSAGE_ID);
            dialog.setMessage(messageId != 0 ? getString(messageId) : args.getString(EXTRA_MESSAGE));
        }
        return dialog;
    }
}
