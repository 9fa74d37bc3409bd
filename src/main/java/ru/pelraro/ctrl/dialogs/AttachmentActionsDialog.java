/*
 * Offers a menu of actions on an attachment shown by an ImageFragment, which has to be the target
 * fragment. onCreate fills an ActionList with titled ImageAction items in a fixed order, and
 * buildActions may append a cloud-save item. onCreateDialog then shows their titles, and the click
 * listener uses the clicked index to find the matching item and run its action on the target. Each
 * ImageAction class forwards to one ImageFragment method, either by a direct call or through
 * performAttachAction with an AttachFragment event.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.attachmentsgallery.AttachFragment;
import ru.pelraro.ui.attachmentsgallery.ImageFragment;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class AttachmentActionsDialog extends AbstractAccessDialogFragment {
    /**
     * Shared, stateless mapper from an item to its title, used by ActionList.getTitles.
     */
    private static final Transformer<ActionItem, String> titleTransformer = new TitleTransformer();
    /**
     * Built in onCreate; the order of its items defines the index the click listener receives.
     */
    private ActionList actions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actions = new ActionList();
        // The insertion order here is both the order shown in the dialog and the index mapping
        // used by ActionClickListener.
        actions.items.add(new ActionItem(getString(R.string.action_image_save), new SaveAction()));
        actions.items.add(new ActionItem(getString(R.string.action_image_save_as), new SaveAsAction()));
        actions.items.add(new ActionItem(getString(R.string.action_image_share), new ShareAction()));
        actions.items.add(new ActionItem(getString(R.string.action_image_open), new OpenAction()));
        buildActions();
    }

    private void buildActions() {
        boolean isSaveToCloudSupported = CommonDataManager.from(getContext()).isFeatureSupported(MailFeature.SAVE_TO_CLOUD, new Void[0]);
        // The cloud-save item is added only when SAVE_TO_CLOUD is reported as supported and
        // isMailRuBuild returns true; when it is added, it is always last.
        if(isSaveToCloudSupported && isMailRuBuild()) {
            actions.items.add(new ActionItem(getString(R.string.action_image_save_to_cloud), new CloudSaveAction()));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        // Titles come out in item order, so position which in the listener maps straight to
        // actions.items.get(which).
        builder.setItems(actions.getTitleArray(), new ActionClickListener());
        return builder.create().getDialog();
    }

    private class ActionClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActionItem item = actions.items.get(which);
            // The target fragment has to be an ImageFragment; any other target makes this cast
            // throw.
            ImageFragment imageFragment = (ImageFragment) getTargetFragment();
            item.action.perform(imageFragment);
        }
    }

    private static boolean isMailRuBuild() {
        return "my_com".equals("mail_ru");
    }

    private interface ImageAction {
        void perform(ImageFragment imageFragment);
    }

    /**
     * Holds the menu items; titles are derived from them on demand instead of being stored
     * separately.
     */
    private static final class ActionList {
        private final List<ActionItem> items = new ArrayList<>();

        private List<String> getTitles() {
            // CollectionUtils.collect maps each item through titleTransformer in iteration order,
            // and the copy into a new ArrayList gives getTitleArray a list to size its array from.
            return new ArrayList<>(CollectionUtils.collect(items, titleTransformer));
        }

        private String[] getTitleArray() {
            List<String> titles = getTitles();
            return titles.toArray(new String[titles.size()]);
        }
    }

    private static final class ActionItem {
        private final String title;
        private final ImageAction action;

        private ActionItem(String title, ImageAction action) {
            this.title = title;
            this.action = action;
        }
    }

    /**
     * Implements the raw Transformer, so transform receives an Object and casts it; passing
     * anything other than an ActionItem throws ClassCastException.
     */
    private static class TitleTransformer implements Transformer {
        @Override
        public Object transform(Object o) {
            return getTitle((ActionItem) o);
        }

        public String getTitle(ActionItem actionItem) {
            return actionItem.title;
        }
    }

    private static final class SaveAction implements ImageAction {
        @Override
        public void perform(@NonNull ImageFragment imageFragment) {
            // Saves straight into the download directory reported by AttachStorageManager, without
            // asking the user for a location.
            imageFragment.saveAttach(AttachStorageManager.from(imageFragment.getContext()).getDownloadDir().getAbsolutePath());
        }
    }

    private static final class SaveAsAction implements ImageAction {
        @Override
        public void perform(@NonNull ImageFragment imageFragment) {
            // Save-as, share and open each wrap the fragment in an AttachFragment event and hand
            // it to performAttachAction.
            imageFragment.performAttachAction(new AttachFragment.SaveAsAttachEvent(imageFragment));
        }
    }

    private static final class ShareAction implements ImageAction {
        @Override
        public void perform(@NonNull ImageFragment imageFragment) {
            imageFragment.performAttachAction(new AttachFragment.ShareAttachEvent(imageFragment));
        }
    }

    private static final class OpenAction implements ImageAction {
        @Override
        public void perform(@NonNull ImageFragment imageFragment) {
            imageFragment.performAttachAction(new AttachFragment.OpenAttachEvent(imageFragment));
        }
    }

    private static final class CloudSaveAction implements ImageAction {
        @Override
        public void perform(@NonNull ImageFragment imageFragment) {
            imageFragment.saveToCloud();
        }
    }
}
