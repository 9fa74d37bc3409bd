/*
 * Wraps another attachment entry to present a downscaled copy of its image. The scaled size and
 * scale factor go to the parent, while identity, names, URI, type and most queries are taken from
 * the wrapped entry. getInputStreamBlocking opens the wrapped stream twice: once to decode a
 * subsampled bitmap and re-encode it as JPEG, once to read its EXIF data with Sanselan. It then
 * copies that metadata into the new JPEG when it can, holding the whole result in memory.
 * Parceling writes the parent's fields followed by the wrapped entry.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class MailAttachEntryWrapper extends MailAttacheEntry {


    private static final long serialVersionUID = -2875555723700779610L;

    public static final Parcelable.Creator<MailAttachEntryWrapper> CREATOR = new Parcelable.Creator<MailAttachEntryWrapper>() {
        @Override
        public MailAttachEntryWrapper createFromParcel(Parcel source) {
            return new MailAttachEntryWrapper(source);
        }

        @Override
        public MailAttachEntryWrapper[] newArray(int size) {
            return new MailAttachEntryWrapper[size];
        }
    };
    /**
     * The original entry; every delegating method below reads from it.
     */
    private final MailAttacheEntry mWrapped;

    /**
     * Reads the parent's fields first, then the wrapped entry, in the order writeToParcel writes
     * them; changing either order misaligns the parcel.
     */
    private MailAttachEntryWrapper(Parcel in) {
        super(in);
        mWrapped = in.readParcelable(MailAttacheEntry.class.getClassLoader());
    }

    /**
     * Passes the wrapped entry's size, name, path and URI plus scaledSize and scaleFactor to the
     * parent, so only the scale values come from the caller.
     */
    public MailAttachEntryWrapper(@NonNull MailAttacheEntry wrapped, int scaleFactor, long scaledSize) {
        super(wrapped.getFileSizeInBytes(), wrapped.getFullName(), wrapped.getFilePath(), wrapped.getUri(), scaledSize, scaleFactor);
        mWrapped = wrapped;
    }

    @Override
    public String getFilePath() {
        return mWrapped.getFilePath();
    }

    @Override
    public int hashCode() {
        return mWrapped.hashCode();
    }

    @Override
    public boolean isLocal() {
        return mWrapped.isLocal();
    }

    /**
     * Reports the scaled size, not the wrapped entry's, so size checks see the shrunken image.
     */
    @Override
    public long getFileSizeInBytes() {
        return getScaledSize();
    }

    @Override
    public String getContentType() {
        return mWrapped.getContentType();
    }

    @Override
    public String getCid() {
        return mWrapped.getCid();
    }

    @Override
    public boolean hasThumbnail() {
        return mWrapped.hasThumbnail();
    }

    @Override
    public Uri buildUri(@NonNull Uri.Builder builder) throws UnsupportedEncodingException {
        return mWrapped.buildUri(builder);
    }

    @NonNull
    @Override
    public String getFullName() {
        return mWrapped.getFullName();
    }

    @Override
    public InputStream getInputStreamBlocking(@NonNull Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // BitmapFactory keeps every Nth pixel in each dimension; a factor of 4 turns 4000x3000
        // into 1000x750, and values below 1 act as 1.
        options.inSampleSize = getScaleFactor();
        final InputStream inputStreamBlocking = mWrapped.getInputStreamBlocking(context);
        Bitmap source;
        try {
            source = BitmapFactory.decodeStream(inputStreamBlocking,
                    new Rect(), options);
        } finally {
            // Closed in finally so a failed decode still releases the stream.
            if (inputStreamBlocking != null) {
                inputStreamBlocking.close();
            }
        }
        // BitmapFactory returns null for data it cannot decode, which becomes an IOException for
        // the caller.
        if (source == null) {
            throw new IOException("Unable to decode image");
        }
        ByteArrayOutputStream temporalStream = new ByteArrayOutputStream();
        // The re-encoded JPEG at quality 100 carries no EXIF from the source, hence the second
        // read below; recycle frees the pixels since only the bytes are needed from here on.
        source.compress(Bitmap.CompressFormat.JPEG, 100, temporalStream);
        source.recycle();
        // A new stream is needed because the first one was consumed and closed.
        final InputStream metadataStream = mWrapped.getInputStreamBlocking(context);
        TiffOutputSet outputSet;
        try {
            outputSet = getTiffOutputSet(metadataStream);
        } finally {
            if (metadataStream != null) {
                metadataStream.close();
            }
        }

        // When EXIF was found, it is written into the new JPEG without re-encoding the image. On a
        // Sanselan error the stack trace is printed and the JPEG is returned without metadata.
        if (outputSet != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                new ExifRewriter().updateExifMetadataLossless(new ByteArrayInputStream(temporalStream.toByteArray()), byteArrayOutputStream, outputSet);
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }

        // Reached when there was no EXIF or the rewrite failed.
        return new ByteArrayInputStream(temporalStream.toByteArray());
    }

    /**
     * Returns null when no metadata is found, when it is neither JPEG nor TIFF metadata, or on a
     * Sanselan error. The wrapped entry's display name is passed as the file name Sanselan uses to
     * help detect the format.
     */
    private TiffOutputSet getTiffOutputSet(@NonNull InputStream source) throws IOException {
        TiffOutputSet outputSet = null;
        try {
            final IImageMetadata metadata = Sanselan.getMetadata(source, mWrapped.getDisplayName());
            JpegImageMetadata jpegMetadata = null;
            TiffImageMetadata exif;
            if (metadata != null) {
                if (metadata instanceof JpegImageMetadata) {
                    jpegMetadata = (JpegImageMetadata) metadata;
                    exif = jpegMetadata.getExif();
                } else if (metadata instanceof TiffImageMetadata) {
                    exif = (TiffImageMetadata) metadata;
                } else {
                    exif = null;
                }
                if (exif != null) {
                    outputSet = exif.getOutputSet();
                }
            }
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
        return outputSet;
    }

    /**
     * Equality is the wrapped entry's, consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return mWrapped.equals(o);
    }

    @NonNull
    @Override
    public String getUri() {
        return mWrapped.getUri();
    }

    @Override
    public String toString() {
        return mWrapped.toString();
    }

    @NonNull
    @Override
    public String getId() {
        return mWrapped.getId();
    }

    /**
     * Changes the wrapped entry's id, so the original sees the new id too.
     */
    @Override
    public void setId(@NonNull String id) {
        mWrapped.setId(id);
    }

    @NonNull
    @Override
    public String getType() {
        return mWrapped.getType();
    }

    @NonNull
    @Override
    public SourceType getSourceType() {
        return mWrapped.getSourceType();
    }

    @NonNull
    public MailAttacheEntry getWrappedEntry() {
        return mWrapped;
    }

    /**
     * Parent fields first, then the wrapped entry, matching the Parcel constructor's reading
     * order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(mWrapped, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
