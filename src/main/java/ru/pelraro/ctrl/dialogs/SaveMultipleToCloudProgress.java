/*
 * Progress dialog for saving a list of attachments to cloud storage, with the list kept in its
 * arguments under ext_attaches. The two factories build that list either from a message's
 * ATTACHMENT-disposition attachments or from a single attach. The overrides compare the completed
 * count with the list size to choose the final message.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

public class SaveMultipleToCloudProgress extends SaveToCloudBaseProgress {

    @Override
    protected Collection<Attach> getAttaches() {
        return showCloudFullMessage();
    }

    @Override
    protected int getMessageResId(List<String> completed) {
        // Example: 3 of 3 completed returns 1500, while 2 of 3 returns 2750.
        return completed.size() == showCloudFullMessage().size() ? 1500 : 2750;
    }

    public static SaveToCloudBaseProgress newInstanceForAttachments(Resources resources, MailMessageContent message) {
        SaveToCloudBaseProgress dialog = new SaveMultipleToCloudProgress();
        Collection<Attach> toSave = message.getAttachList(Attach.Disposition.ATTACHMENT);
        // The title plural is chosen by the number of attachments, so a count of 1 and a count of
        // 5 can give different forms.
        Bundle args = createArguments(0, resources.getQuantityString(R.plurals.saving_to_cloud, toSave.size()));
        // Copied into an ArrayList because Bundle.putSerializable needs a Serializable value.
        args.putSerializable("ext_attaches", new ArrayList<>(toSave));
        dialog.setArguments(args);
        return dialog;
    }

    public static SaveToCloudBaseProgress newInstanceForAttach(Resources resources, Attach attach) {
        SaveToCloudBaseProgress dialog = new SaveMultipleToCloudProgress();
        String title = resources.getQuantityString(R.plurals.saving_to_cloud, 1);
        ArrayList<Attach> attaches = new ArrayList<>();
        attaches.add(attach);
        Bundle args = createArguments(0, title);
        args.putSerializable("ext_attaches", new ArrayList<>(attaches));
        dialog.setArguments(args);
        return dialog;
    }

    private List<Attach> showCloudFullMessage() {
        return (List<Attach>) getArguments().getSerializable("ext_attaches");
    }

    @Override
    protected String getMessage(List<String> completed, String cloudName) {
        if (completed.size() == showCloudFullMessage().size()) {
            return getResources().getQuantityString(R.plurals.save_to_cloud_completed_full, showCloudFullMessage().size(), cloudName);
        } else {
            // Example: with 2 of 3 done, the partial string is filled with 2, 3 and the cloud
            // name.
            return getString(R.string.save_to_cloud_completed_part, completed.size(), showCloudFullMessage().size(), cloudName);
        }
    }

    @Override
    protected
    @IdRes
    int getContainerId() {
        // Uses the activity's root content view as the container.
        return android.R.id.content;
    }
}
