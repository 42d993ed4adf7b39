/*
 * Holds the list of priorities for sale together with a version number, and is stored to disk as
 * one Serializable object.
 */
package ru.zenrenix.www.Storage.Priority

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.ArrayList

/**
 * The Parcel form writes only version and no items, so a copy built by createFromParcel is empty
 * and keeps only the version.
 */
data class SellPriorities(var initialCapacity: Int, var version: Int) : ArrayList<SellPriority>(initialCapacity), Serializable, Parcelable {
	constructor(count: Int) : this(count, 0)

	/**
	 * The Parcel constructor builds on this no-argument form and then reads the version.
	 */
	constructor() : this(0, 0) {
		this.version = 0
	}

	constructor(source: Parcel) : this() {
		this.version = source.readInt()
	}

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(version)
	}

	companion object CREATOR : Parcelable.Creator<SellPriorities> {
		override fun createFromParcel(source: Parcel): SellPriorities =
				SellPriorities(source)

		override fun newArray(size: Int): Array<SellPriorities?> =
				arrayOfNulls(size)
	}
}
