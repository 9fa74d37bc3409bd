package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.io.Serializable;
import java.util.Collections;

import com.my.mail.R;

import ru.pelraro.ui.BaseMailActivity;

/**
 * Full screen view of a message's attachments. Started by the message view with the tapped
 * attachment under "visible_attachments" (an AttachPagerAdapter.AttachHolder), its message under
 * "mail_id" and the account under "mail_account". An image is shown by an ImageFragment; another
 * file is opened by a FileFragment.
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
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.pager);
        pager.setAdapter(new AttachPagerAdapter(getSupportFragmentManager(),
                Collections.singletonList((AttachPagerAdapter.AttachHolder) extra),
                getIntent().getStringExtra("mail_id"), getIntent().getStringExtra("mail_account")));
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
