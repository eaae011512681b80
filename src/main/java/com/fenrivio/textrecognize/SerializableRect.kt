/*
 * Holds a Rect's four edges as immutable, parcelable values.
 */
package com.fenrivio.textrecognize

import android.graphics.Rect
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class SerializableRect(val left: Int, val top: Int, val right: Int, val bottom: Int) : Parcelable {
    /**
     * Copies the edges once, so later changes to rect are not seen.
     */
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right, rect.bottom)
}
