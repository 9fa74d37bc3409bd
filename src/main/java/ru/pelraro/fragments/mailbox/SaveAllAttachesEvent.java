package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.my.mail.R;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.SnackbarFactory;

/**
 * Downloads the attachments into a folder and tells the user which folder holds them.
 */
public class SaveAllAttachesEvent<T extends MailboxBaseFragment> extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = 4180715339917045683L;

    public SaveAllAttachesEvent(T owner, Collection<AttachInformation> attaches, String msgId, String from, String dirForSaving) {
        super(owner, attaches, msgId, from, dirForSaving);
    }

    /**
     * Without a folder given, the folder of the first saved file is shown.
     */
    @Override
    public void onSuccessComplete(@NonNull T fragment, String dirFullPath, Map<String, File> dataSet) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        String dir = dirFullPath;
        if (dir == null && !dataSet.isEmpty()) {
            dir = dataSet.values().iterator().next().getParent();
        }
        String message = fragment.getString(R.string.file_saved_in_folder, dir);
        SnackbarFactory.from(activity).builder().message(message).longDuration().show();
    }
}
