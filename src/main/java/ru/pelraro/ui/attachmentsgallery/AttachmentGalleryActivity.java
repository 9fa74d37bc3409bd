package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.io.Serializable;
import java.util.Collections;

/**
 * Full screen view of a message's attachments. Started by the message view with the tapped
 * attachment under "visible_attachments" (an AttachPagerAdapter.AttachHolder).
 */
public class AttachmentGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable extra = getIntent().getSerializableExtra("visible_attachments");
        if (!(extra instanceof AttachPagerAdapter.AttachHolder)) {
            finish();
            return;
        }
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new AttachPagerAdapter(
                Collections.singletonList((AttachPagerAdapter.AttachHolder) extra)));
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
