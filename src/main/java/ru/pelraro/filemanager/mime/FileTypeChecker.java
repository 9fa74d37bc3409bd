package ru.pelraro.filemanager.mime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * File type questions answered from a file extension (lower case, without the dot).
 */
public final class FileTypeChecker {

    private static final String ANY_TYPE = "*/*";

    private FileTypeChecker() {
    }

    /**
     * The MIME type the platform knows for the extension, or null.
     */
    public static String getMimeType(String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // FileUtils.getFileExtension gives the extension with its dot.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.startsWith(".") ? extension.substring(1) : extension);
    }

    public static boolean isImage(String extension) {
        String mimeType = getMimeType(extension);
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * A format is unsupported when its type is unknown or no installed application can view it.
     */
    public static boolean isUnsupportedFormat(String extension, Context context) {
        String mimeType = getMimeType(extension);
        if (mimeType == null) {
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file:///file." + extension), mimeType);
        PackageManager packageManager = context.getPackageManager();
        return ANY_TYPE.equals(mimeType) || packageManager.queryIntentActivities(intent, 0).isEmpty();
    }
}
