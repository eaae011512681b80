/*
 * Parcelable result with a status code, message and recognized blocks, also written to JSON.
 */
package com.fenrivio.textrecognize

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class VisionRecognizeResult(
    var code: Int,
    var msg: String,
    var blocks: List<Block>
) : Parcelable
