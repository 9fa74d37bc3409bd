/*
 * Builds the external-cache directory that holds one message's prefetched attachments, at
 * attachments/<first address>/<second address>/<uidl>/. It returns null when the external cache
 * directory is missing or external storage is not mounted writable.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.utils.StorageUtils;
import ru.pelraro.utils.address.EmailAddress;
import ru.pelraro.utils.address.AddressParser;

public class AttachPrefetchMigrationUtils {

    public static File getPrefetchAttachDir(Context context, String email, String myEmail, String uidl) throws ExternalStorageUnavailableException {
        File storageDir;
        if (context.getExternalCacheDir() != null &&
                Environment.MEDIA_MOUNTED.equals(StorageUtils.getExternalStorageState()) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(StorageUtils.getExternalStorageState())){
            // The sub path starts with a slash, but File(parent, child) still places it under the
            // cache directory.
            storageDir = new File(context.getExternalCacheDir().getAbsolutePath(), getAttachSubPath(email, myEmail, uidl));
        } else {
            storageDir = null;
        }
        return storageDir;
    }

    private static String getAttachSubPath(String username, String from, String uidl) {
        return "/attachments/" + extractEmail(username) + "/" + extractEmail(from) + "/" + uidl + "/";
    }

    private static String extractEmail(String emailAddress) {
        EmailAddress[] parsedUsername = AddressParser.parse(emailAddress);
        // Only the first parsed address is used. Input that parses to no address gives an empty
        // path segment.
        if (parsedUsername.length > 0) {
            return parsedUsername[0].getAddress();
        }
        return "";
    }
}
