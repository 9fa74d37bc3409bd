package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

/**
 * Alert dialog showing a list; its list view can be set up before the dialog is shown.
 */
public class ListDialog extends AlertDialogWrapper {

    public ListDialog(AlertDialog dialog) {
        super(dialog);
    }

    public ListView getListView() {
        return getAlertDialog().getListView();
    }

    public static class DialogBuilder extends ru.pelraro.uikit.dialog.alert.DialogBuilder {

        public DialogBuilder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public ListDialog create() {
            return new ListDialog(createDialog());
        }
    }
}
