/*
 * Carries one banner video URL across parcels. writeToParcel writes only the url string, and
 * CREATOR reads it back in the same order, including a null url.
 */
package com.ai.fly.pay.inapp.banner

import android.os.Parcel
import android.os.Parcelable

/** A video of the subscribe screen's banner. */
class Video(val url: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(source: Parcel): Video = Video(source.readString())

        override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
    }
}
