/*
 * Loads a thumbnail for an attachment by picking the ImageLoader call that fits its runtime type.
 * The first instanceof check that matches wins. Attach, AttachLink and virtual entries load from a
 * URL, but only when needShowThumbnail allows it. Remote entries load only when hasThumbnail is
 * true, and local file and cloud entries always load. Any other type starts no request, so the
 * listener gets no callback.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailAttachEntryCloud;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoadListener;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;

public class AttachThumbnailDispatcher {

    private final ImageLoader imageLoader;

    public AttachThumbnailDispatcher(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Parameters come as height then width, while the ImageLoader calls below take width then
     * height; keep that swap when editing.
     */
    public void loadThumbnail(AttachInformation attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        if (attach instanceof Attach) {
            loadAttachThumbnail((Attach) attach, imageProcessor, context, height, width);
        } else if (attach instanceof AttachLink) {
            loadLinkThumbnail((AttachLink) attach, imageProcessor, context, height, width);
        } else if (attach instanceof MailAttacheEntryVirtual) {
            loadVirtualThumbnail((MailAttacheEntryVirtual) attach, imageProcessor, context, height, width);
        } else if (attach instanceof MailAttachEntryCloud) {
            loadCloudThumbnail((MailAttachEntryCloud) attach, imageProcessor, context, height, width);
        } else if (attach instanceof MailAttacheEntryLocalFile) {
            loadLocalThumbnail((MailAttacheEntryLocalFile) attach, imageProcessor, context, height, width);
        } else if (attach instanceof MailAttacheEntryRemote) {
            loadRemoteThumbnail((MailAttacheEntryRemote) attach, imageProcessor, context, height, width);
        }
    }

    private void loadAttachThumbnail(Attach attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        if (attach.needShowThumbnail()) {
            loadUrlThumbnail(imageProcessor, context,
                    attach.getThumbnailUrl(context, width, height),
                    height, width);
        }
    }

    private void loadLinkThumbnail(AttachLink attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        if (attach.needShowThumbnail()) {
            loadUrlThumbnail(imageProcessor, context, attach.getThumbnailUrl(), height, width);
        }
    }

    private void loadVirtualThumbnail(MailAttacheEntryVirtual attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        if (attach.needShowThumbnail()) {
            // Virtual entries have no URL of their own, so it is built from the entry id.
            loadUrlThumbnail(imageProcessor, context,
                    Attach.getThumbnailUrl(context, attach.getId(), width, height),
                    height, width);
        }
    }

    private void loadRemoteThumbnail(MailAttacheEntryRemote attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        if (attach.hasThumbnail()) {
            imageLoader.loadRemoteThumbnail(attach.getUri(), imageProcessor, width, height, context);
        }
    }

    private void loadLocalThumbnail(MailAttacheEntryLocalFile attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        // Local files load from their path with no check first.
        imageLoader.loadFileThumbnail(attach.getFilePath(), imageProcessor, width, height, context);
    }

    private void loadCloudThumbnail(MailAttachEntryCloud attach, ImageLoadListener imageProcessor, Context context, int height, int width) {
        imageLoader.loadCloudThumbnail(attach.getUri(), imageProcessor, width, height, context);
    }

    private void loadUrlThumbnail(ImageLoadListener imageProcessor, Context context, String url, int height, int width) {
        // Reorders the size arguments to width then height for the loader.
        imageLoader.loadUrlThumbnail(url, imageProcessor, width, height, context);
    }
}
