/*
 * Lists the actions a plate button can trigger; each constant implements execute against the plate
 * and its hosting activity. MARK_ALL_AS_READ reads the current folder's unread count from the
 * folder cache, marks the plate, then adds a confirmation dialog to the fragment manager. POSTPONE
 * does nothing, and ENABLE_META_THREADS switches on a thread preference through the application
 * context.
 */
package ru.pelraro.mailbox.content.update;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ru.pelraro.ctrl.dialogs.MarkAllAsReadDialog;
import ru.pelraro.fragments.adapter.MailPlateMarker;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.presentation.Plate;
import ru.pelraro.ui.RequestCode;

public enum CustomPlateButtonAction {
    MARK_ALL_AS_READ {
        private static final String TAG_MARK_ALL_AS_READ = "mark_all_as_read_confirm";

        @Override
        public void execute(Plate plate, FragmentActivity activity) {
            FragmentManager fm = activity.getSupportFragmentManager();

            CommonDataManager manager = CommonDataManager.from(activity);
            long currentFolder = manager.getCurrentFolderId();

            int unreadCount = getUnreadCount(manager, currentFolder);
            Context appContext = activity.getApplicationContext();
            final MailPlateMarker plateMarker = new MailPlateMarker(appContext, plate.getId());
            // The plate is marked before the dialog is shown, so the marking does not depend on
            // what the user picks in the dialog.
            plateMarker.mark();
            MarkAllAsReadDialog markAllAsReadDlg = MarkAllAsReadDialog.newInstance(currentFolder, plate.getId(), unreadCount);
            markAllAsReadDlg.setRequestCode(RequestCode.MARK_ALL_AS_READ);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost that it may be lost if that state is later restored.
            fm.beginTransaction().add(markAllAsReadDlg, TAG_MARK_ALL_AS_READ).commitAllowingStateLoss();
        }

        private int getUnreadCount(CommonDataManager manager, long currentFolder) {
            MailBoxFolder folder = manager.getCache().getFoldersCache().getForCurrentAccount(currentFolder);
            // If the folder is not in the cache, the count passed to the dialog is 0.
            return folder != null ? folder.getUnreadMessagesCount() : 0;
        }
    },
    POSTPONE {
        // Executing this action has no effect.
        @Override
        public void execute(Plate plate, FragmentActivity activity) {

        }
    },
    ENABLE_META_THREADS {
        @Override
        public void execute(Plate plate, FragmentActivity activity) {
            ThreadPreferenceActivity.enableMetaThreads(activity.getApplicationContext());
        }
    };

    public abstract void execute(Plate plate, FragmentActivity activity);

}
