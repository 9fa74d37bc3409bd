package ru.pelraro.ui.attachmentsgallery;

import android.support.v4.view.PagerAdapter;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Pages of the attachment gallery, one attachment a page.
 */
public class AttachPagerAdapter extends PagerAdapter {

    private final List<AttachHolder> mAttaches;

    public AttachPagerAdapter(List<AttachHolder> attaches) {
        mAttaches = attaches;
    }

    @Override
    public int getCount() {
        return mAttaches.size();
    }

    public AttachHolder getAttach(int position) {
        return mAttaches.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AttachInformation attach = mAttaches.get(position).getAttach();
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        page.setText(attach.getFullName() + "\n"
                + Formatter.formatShortFileSize(container.getContext(), attach.getFileSizeInBytes()));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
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
