/*
 * Defines the contract for recognizers: setup takes frame metadata and a language, and doOcr
 * suspends and may return null.
 */
package com.fenrivio.textrecognize

import android.graphics.Bitmap

interface Recognizer {
    fun setup(transParams: TransParams)
    fun getType(): Int
    fun getFrameMetadata(): FrameMetadata?
    fun getHistory(): VisionRecognizeResult?
    suspend fun doOcr(bitmap: Bitmap, source: String): VisionRecognizeResult?
}
