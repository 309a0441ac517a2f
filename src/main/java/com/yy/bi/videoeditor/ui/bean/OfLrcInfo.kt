/*
 * Lets a lyric line travel through a Parcel; its one field, text, is written and read back as a
 * single string, null included.
 */
package com.yy.bi.videoeditor.ui.bean

import android.os.Parcel
import android.os.Parcelable

/** One lyric line the user edits. */
class OfLrcInfo(var text: String? = null) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<OfLrcInfo> {
        override fun createFromParcel(source: Parcel): OfLrcInfo = OfLrcInfo(source.readString())

        override fun newArray(size: Int): Array<OfLrcInfo?> = arrayOfNulls(size)
    }
}
