/*
 * Parcelable model of one media thumbnail: id, content Uri, size, optional pixel dimensions, date
 * taken, rotation and a mutable selection flag. Equality and hashing depend only on id, so
 * toggling selection or changing other fields never changes an item's identity in sets or lists.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class ThumbnailViewModel implements Parcelable {

    private long id;
    private Uri uri;
    private long size;
    @Nullable
    private Point dimensions;
    private long dateTaken;
    /**
     * Not set by the constructor, so a new item starts unselected; it is the only field with a
     * setter.
     */
    private boolean selected;
    private int rotation;

    ThumbnailViewModel(long id, Uri uri, long size, @Nullable Point dimensions, long dateTaken, int rotation) {
        this.id = id;
        this.uri = uri;
        this.size = size;
        this.dimensions = dimensions;
        this.dateTaken = dateTaken;
        this.rotation = rotation;
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    @Nullable
    public Point getDimensions() {
        return dimensions;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ThumbnailViewModel that = (ThumbnailViewModel) o;
        // Two models with the same id are equal even when their uri, size or selection differ.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones; for id 0x100000002, id>>>32 is 1, the XOR is
        // 0x100000003, and the int cast gives 3.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, uri, size, dimensions, dateTaken, rotation, selected; the Parcel
        // constructor must read them back in exactly this order.
        dest.writeLong(this.id);
        dest.writeParcelable(this.uri, flags);
        dest.writeLong(this.size);
        dest.writeParcelable(this.dimensions, flags);
        dest.writeLong(this.dateTaken);
        dest.writeInt(this.rotation);
        // The boolean is written as a byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected ThumbnailViewModel(Parcel in) {
        this.id = in.readLong();
        // Each Parcelable read uses its own class's loader; dimensions may come back null,
        // matching its @Nullable field.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.size = in.readLong();
        this.dimensions = in.readParcelable(Point.class.getClassLoader());
        this.dateTaken = in.readLong();
        this.rotation = in.readInt();
        this.selected = in.readByte() != 0;
    }

    /**
     * The static CREATOR field is required by Parcelable to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<ThumbnailViewModel> CREATOR = new Creator<ThumbnailViewModel>() {
        @Override
        public ThumbnailViewModel createFromParcel(Parcel source) {
            return new ThumbnailViewModel(source);
        }

        @Override
        public ThumbnailViewModel[] newArray(int size) {
            return new ThumbnailViewModel[size];
        }
    };
}
