package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.io.Serializable;
import java.util.Collections;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Full screen view of a message's attachments. Started by the message view with the tapped
 * attachment under "visible_attachments" (an AttachPagerAdapter.AttachHolder), its message under
 * "mail_id" and the account under "mail_account". An image is shown by an ImageFragment; another
 * file by its name and size.
 */
public class AttachmentGalleryActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable extra = getIntent().getSerializableExtra("visible_attachments");
        if (!(extra instanceof AttachPagerAdapter.AttachHolder)) {
            finish();
            return;
        }
        AttachPagerAdapter.AttachHolder holder = (AttachPagerAdapter.AttachHolder) extra;
        if (AttachmentHelper.isImage(holder.getAttach())) {
            setContentView(R.layout.fragment_container);
            if (savedInstanceState == null) {
                addFragment(R.id.fragment_container, ImageFragment.newInstance(holder,
                        getIntent().getStringExtra("mail_id"), getIntent().getStringExtra("mail_account")));
            }
            return;
        }
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new AttachPagerAdapter(Collections.singletonList(holder)));
        setContentView(pager);
    }

    @Override
    public void finish() {
        super.finish();
        // The message view started us without a transition; leave the same way.
        overridePendingTransition(0, 0);
    }

    /**
     * Where the tapped thumbnail was, in window coordinates, and its visible part in its own
     * coordinates.
     */
    public static class PreviewInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public int startX;
        public int startY;
        public int width;
        public int height;
        public int left;
        public int top;
        public int right;
        public int bottom;
    }
}
