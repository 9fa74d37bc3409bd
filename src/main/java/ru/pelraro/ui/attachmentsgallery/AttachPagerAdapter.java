package ru.pelraro.ui.attachmentsgallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;

/**
 * Pages of the attachment gallery, one attachment a page: an image on an ImageFragment, another
 * file on a FileFragment, both loaded through the message and account given.
 */
public class AttachPagerAdapter extends FragmentStatePagerAdapter {

    private final List<AttachHolder> mAttaches;
    private final String mMessageId;
    private final String mAccount;

    public AttachPagerAdapter(FragmentManager fragmentManager, List<AttachHolder> attaches, String messageId, String account) {
        super(fragmentManager);
        mAttaches = attaches;
        mMessageId = messageId;
        mAccount = account;
    }

    @Override
    public int getCount() {
        return mAttaches.size();
    }

    public AttachHolder getAttach(int position) {
        return mAttaches.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        AttachHolder holder = mAttaches.get(position);
        if (AttachmentHelper.isImage(holder.getAttach())) {
            return ImageFragment.newInstance(holder, mMessageId, mAccount);
        }
        return FileFragment.newInstance(holder, mMessageId, mAccount);
    }

    /**
     * One attachment handed to the gallery, with where its thumbnail was on the opening screen
     * (null when the thumbnail was not on screen: the gallery opens without the zoom-in).
     */
    public static class AttachHolder implements Serializable {
        private static final long serialVersionUID = 1L;

        private final AttachInformation mAttach;
        private final AttachmentGalleryActivity.PreviewInfo mPreviewInfo;
        private final boolean mActionsEnabled;

        /**
         * @param actionsEnabled whether the page offers the save and share actions
         */
        public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo,
                            boolean actionsEnabled) {
            mAttach = attach;
            mPreviewInfo = previewInfo;
            mActionsEnabled = actionsEnabled;
        }

        public AttachInformation getAttach() {
            return mAttach;
        }

        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return mPreviewInfo;
        }

        public boolean isActionsEnabled() {
            return mActionsEnabled;
        }
    }
}
