/*
 * Static helpers for attachment files. The prefetch methods build a cached attachment's file
 * inside a per-message directory from AttachStorageManager, and the name is the attachment's hash
 * code plus its extension. The path builder and the existence check share one private naming
 * method, so they agree on the name. Other helpers delete an account's attachment directories,
 * copy streams, make numbered file names, sort attachments by subclass or lowercased extension,
 * and build a label from a count and a summed size.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.filemanager.mime.FileTypeChecker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logLevel = Level.D, logTag = "AttachmentHelper")
public class AttachmentHelper {

    private static final Log LOG = Log.getLog(AttachmentHelper.class);

    /**
     * Returns null when the storage manager gives no directory for this message. Otherwise it
     * returns the expected file, which may not exist yet.
     */
    @Nullable
    public static File getAttachPrefetchedFile(Context context, String account, String messageId, String folderId, AttachInformation attach) {
        File dir = AttachStorageManager.from(context).getPrefetchedFile(account, folderId, messageId);
        if (dir != null) {
            return getAttachPrefetchedFile(dir, attach);
        }
        return null;
    }

    @Nullable
    public static File getAttachPrefetchedFile(Context context, AttachFileInfo attach) {
        AttachStorageManager attachStorageManager = AttachStorageManager.from(context);
        // new File throws NullPointerException when the path is null. The lookup itself is left to
        // AttachStorageManager.findPrefetchedFile.
        return attachStorageManager.findPrefetchedFile(new File(attach.getPath()));
    }

    @NonNull
    public static String getAttachPrefetchLocalPath(Context context, @NonNull MailMessageContent messageContent, @NonNull AttachInformation attach) {
        return getAttachPrefetchLocalPath(context, messageContent.getAccount(), messageContent.getId(), messageContent.getFrom(), attach);
    }

    @NonNull
    public static String getAttachPrefetchLocalPath(Context context, String account, String messageId, String folderId, AttachInformation attach) {
        // Always yields a path string, whether or not the file exists, so callers can use it as a
        // download target.
        return getAttachPrefetchedFile(
                AttachStorageManager.from(context).getPrefetchDirectory(account, folderId, messageId),
                attach).getPath();
    }

    @NonNull
    private static File getAttachPrefetchedFile(@NonNull File messageCacheDirectory, AttachInformation attach) {
        String extension = FileUtils.getFileExtension(attach.getFullName());
        // The name is the decimal hash code followed directly by whatever
        // FileUtils.getFileExtension returns. A hash code of -42 gives a name starting with "-42",
        // and two attachments with equal hash codes map to the same file.
        return new File(messageCacheDirectory, String.valueOf(attach.hashCode()) + extension);
    }

    public static boolean isAttachPrefetched(Context context, String account, String messageId, String folderId, AttachInformation attach) {
        File file = getAttachPrefetchedFile(context, account, messageId, folderId, attach);
        // False both when no directory exists and when the file has not been written.
        return file != null && file.exists();
    }

    public static boolean isInAttachDir(@NonNull File attachDir, File fileToDelete) {
        // This is a prefix test on absolute paths up to a separator, so "/a/attach2/x" does not
        // count as inside "/a/attach".
        String dirPath = attachDir.getAbsolutePath();
        String filePath = fileToDelete.getAbsolutePath();
        // The directory path itself also counts as inside. The test compares the absolute path
        // strings only.
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    public static void clearAttachmentsFolder(Context context, String account) {
        File attachmentsFolder = AttachStorageManager.from(context).getAttachmentsDirectory(account);
        if (attachmentsFolder != null) {
            FileUtils.deleteRecursive(attachmentsFolder);
        }
    }

    public static void clearRemoteAttachmentsFolder(Context context, @NonNull String account) {
        File remoteAttachmentsDirectory = AttachStorageManager.from(context).getRemoteAttachmentsDirectory(account);
        if (remoteAttachmentsDirectory != null) {
            FileUtils.deleteRecursive(remoteAttachmentsDirectory);
        }
    }

    /**
     * Closes both wrappers in finally, and closing a buffered wrapper also closes the stream it
     * wraps, so the caller's streams are closed on return. A failure to close is logged and not
     * rethrown.
     */
    public static void copyStreamToStream(InputStream fis, OutputStream out) throws IOException {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            is = new BufferedInputStream(fis);
            os = new BufferedOutputStream(out);
            byte[] buf = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns 0 or -1.
            while ((read = is.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, read);
            }
            os.flush();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LOG.e("Can't close stream", ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    LOG.e("Can't close stream", ex);
                }
            }

        }

    }

    /*
     * get a file name with "(n)" inserted before the extension (or appended if there is none) where n = number
     */
    public static String getNumberFileName(String myFile, int number) {
        String fileName = myFile;
        // lastIndexOf picks the final dot. So "photo.jpg" with 2 gives "photo(2).jpg",
        // "archive.tar.gz" with 1 gives "archive.tar(1).gz", and "README" with 3 gives
        // "README(3)".
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex != -1)
            return fileName.substring(0, dotIndex) + "(" + number + ")" + fileName.substring(dotIndex, fileName.length());
        else
            return myFile + "(" + number + ")";
    }

    /**
     * Decided from the extension alone; the file contents are never read.
     */
    public static boolean isImage(AttachInformation attachInformation) {
        String extension = getExtension(attachInformation);
        return !isPhotoshopFile(extension) && FileTypeChecker.isImage(extension);
    }

    // photoshop files are not treated as images
    private static boolean isPhotoshopFile(String extension) {
        String mimeType = FileTypeChecker.getMimeType(extension);
        return mimeType != null && mimeType.contains("photoshop");
    }

    public static boolean isAttachLink(AttachInformation attachInformation) {
        return attachInformation instanceof AttachLink;
    }

    public static boolean isCloudAttach(AttachInformation attachInformation) {
        return attachInformation instanceof AttachCloud;
    }

    public static boolean isCloudStockAttach(AttachInformation attachInformation) {
        return attachInformation instanceof AttachCloudStock;
    }

    public static String getExtension(AttachInformation attachInformation) {
        // Lowercased so "IMG.JPG" and "img.jpg" classify alike in every extension-based check.
        return FileUtils.getFileExtension(attachInformation.getFullName()).toLowerCase();
    }

    public static boolean isUnsupportedAttachFormat(Context context, AttachInformation attachInformation) {
        return FileTypeChecker.isUnsupportedFormat(getExtension(attachInformation), context);
    }

    /**
     * The count shown comes from attachesCount, not from the collection size. An empty collection
     * leaves the size part as an empty string.
     */
    public static String getAttachmentsLabelText(Context context, int attachesCount, Collection<? extends AttachInformation> attaches) {
        return context.getString(R.string.attachments_label,
                getAttachmentsCountText(context, attachesCount),
                attaches.isEmpty() ? "" : getFormattedAttachmentsSize(context, attaches));
    }

    private static String getFormattedAttachmentsSize(Context context, Collection<? extends AttachInformation> attaches) {
        long totalAttachSize = getAttachmentsSize(attaches);
        return Attach.getFormattedSize(totalAttachSize, context);
    }

    /**
     * Summed in a long so many large attachments do not overflow an int.
     */
    private static long getAttachmentsSize(Collection<? extends AttachInformation> attaches) {
        long totalAttachSize = 0;
        for (AttachInformation attach : attaches) {
            totalAttachSize += attach.getFileSizeInBytes();
        }
        return totalAttachSize;
    }

    /**
     * Picks one of three word forms from the last digits. Worked values: 1 and 21 give mapp_file1;
     * 3 and 22 give mapp_file2; 5, 0, 11 and 12 give mapp_file5. A negative count has a negative
     * remainder, so it also gets mapp_file5.
     */
    private static String getAttachmentsCountText(Context context, int attachCount) {
        int remain = attachCount % 10;
        // numbers ending in 11..14 take the "many" plural form
        int remainHundred = attachCount % 100;
        boolean teens = remainHundred >= 11 && remainHundred <= 14;
        int id;

        if (remain > 1 && remain < 5 && !teens) {
            id = R.string.mapp_file2;
        } else if (remain == 1 && !teens) {
            id = R.string.mapp_file1;
        } else {
            id = R.string.mapp_file5;
        }
        return attachCount + " " + context.getString(id);
    }

    /**
     * Equality and hash use only the path, so two infos with the same path but different send
     * dates are the same key in sets and maps. The path must be non-null for equals and hashCode.
     */
    public static class AttachFileInfo {

        private final String mPath;
        private final long mSendMsgDate;

        public AttachFileInfo(String path, long msgSendTime) {
            mPath = path;
            mSendMsgDate = msgSendTime;
        }

        public String getPath() {
            return mPath;
        }

        public long getSendMsgDate() {
            return mSendMsgDate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AttachFileInfo that = (AttachFileInfo) o;

            return mPath.equals(that.mPath);

        }

        @Override
        public int hashCode() {
            return mPath.hashCode();
        }
    }
}
