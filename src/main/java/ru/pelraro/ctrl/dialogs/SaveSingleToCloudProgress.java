/*
 * Progress dialog for saving a single attachment to cloud storage, with the attach kept in its
 * arguments under ext_attach. On completion it always gives the single-file message and 1500,
 * whatever the completed list holds.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.IdRes;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;

public class SaveSingleToCloudProgress extends SaveToCloudBaseProgress {

    @Override
    protected Collection<Attach> getAttaches() {
        // Builds a new one-element list from the stored attach on each call.
        ArrayList<Attach> attaches = new ArrayList<>();
        attaches.add(showCloudFullMessage());
        return attaches;
    }

    public static SaveToCloudBaseProgress newInstance(Attach attach) {
        SaveToCloudBaseProgress dialog = new SaveSingleToCloudProgress();
        // The title is given as a string resource id, not as the plural text used for several
        // attachments.
        Bundle args = createArguments(0, R.string.saving_to_cloud_one);
        args.putSerializable("ext_attach", attach);
        dialog.setArguments(args);
        return dialog;
    }

    private Attach showCloudFullMessage() {
        return (Attach) getArguments().getSerializable("ext_attach");
    }

    @Override
    protected String getMessage(List<String> completed, String cloudName) {
        return getString(R.string.save_to_cloud_completed_full_one, cloudName);
    }

    @Override
    protected int getMessageResId(List<String> completed) {
        return 1500;
    }

    @Override
    protected
    @IdRes
    int getContainerId() {
        // Uses the snackbar_anchor view as the container.
        return R.id.snackbar_anchor;
    }
}
