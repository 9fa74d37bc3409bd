/*
 * A Parcelable pair of an optional screen point and an avatar size, compared by value.
 * writeToParcel stores the point as a Parcelable and the size as a Serializable. The secondary
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package ru.pelraro.fragments.tutorial

import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable

class AvatarParams(val location: Point?, val avatarsSize: AvatarsSize) : Parcelable {
    /**
     * Reads must follow the write order: point first, then size.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable(Point::class.java.classLoader), parcel.readSerializable() as AvatarsSize) {

    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(location, flags)
        out.writeSerializable(avatarsSize)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvatarParams) return false

        return (location == other.location
                && avatarsSize == other.avatarsSize)
    }

    /**
     * For a null location, Kotlin's nullable hashCode gives 0, so the hash becomes just
     * avatarsSize.hashCode().
     */
    override fun hashCode() = location.hashCode() * 31 + avatarsSize.hashCode()

    override fun toString(): String {
        return "AvatarParams(location=$location, avatarsSize=$avatarsSize)"
    }

    companion object {
        @JvmField val CREATOR = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<AvatarParams> {
        override fun createFromParcel(parcel: Parcel) = AvatarParams(parcel)
        override fun newArray(size: Int): Array<AvatarParams?> = arrayOfNulls(size)
    }
}
