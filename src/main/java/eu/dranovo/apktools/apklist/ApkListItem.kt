/*
 * Holds one app row's package name, display name and preformatted size text, and is Parcelable so
 * items can be stored in a Bundle or an Intent.
 */
package eu.dranovo.apktools.apklist

import android.os.Parcel
import android.os.Parcelable

data class ApkListItem(
    var packageName: String, var name: String,
    var apkSize: String
) : Parcelable {

    /**
     * Reads the three strings in the order writeToParcel writes them; a null string throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(name)
        parcel.writeString(apkSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds items through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ApkListItem> {
        override fun createFromParcel(parcel: Parcel): ApkListItem {
            return ApkListItem(parcel)
        }

        override fun newArray(size: Int): Array<ApkListItem?> {
            return arrayOfNulls(size)
        }
    }

}
