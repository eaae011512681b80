/*
 * One recognized line: its text, bounding rect and corner points, parcelable.
 */
package com.fenrivio.textrecognize

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Line(
    val text: String, val rect: SerializableRect, var lineCorners: List<Point>
): Parcelable
