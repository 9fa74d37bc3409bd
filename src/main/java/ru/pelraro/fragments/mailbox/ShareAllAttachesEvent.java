/*
 * Downloads a message's attachments and, on success, offers every saved file in one
 * ACTION_SEND_MULTIPLE chooser.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Downloads the attachments and offers them all at once to an app the user picks.
 */
public class ShareAllAttachesEvent<T extends MailboxBaseFragment> extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = -2754301916466150382L;

    public ShareAllAttachesEvent(T owner, Collection<AttachInformation> attaches, String msgId, String from) {
        super(owner, attaches, msgId, from);
    }

    @Override
    public void onSuccessComplete(@NonNull T fragment, String dirFullPath, Map<String, File> dataSet) {
        // A detached fragment or an empty download set shares nothing, so no chooser appears.
        if (fragment.getActivity() == null || dataSet.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : dataSet.values()) {
            // Each saved file becomes a file URI, in the map's iteration order.
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Any MIME type is allowed, since the attachments can be of mixed types.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Gives the receiving app read access to the URIs carried in the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.share_title)));
    }
}
