/*
 * Reads text on the device. doOcr wraps the bitmap in an InputImage and runs it through the client
 * that OcrDispatcher.dispatchOcrClient picks for the source language, closing that client
 * afterwards, then maps each text block and its lines into Block and Line. Rotation comes from the
 * TransParams given to setup, or 0 if setup was not called. A non-empty result becomes the history
 * that getHistory returns, while an empty one throws NoContentException and keeps the earlier
 * history.
 */
package com.fenrivio.textrecognize

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.tasks.await

/**
 * On-device recognizer: ML Kit's Latin text recognition.
 */
class FirebaseRecognizer(context: Context) : Recognizer {
    private var transParams: TransParams? = null
    private var history: VisionRecognizeResult? = null

    override fun setup(transParams: TransParams) {
        this.transParams = transParams
    }

    override fun getType() = TYPE_FIREBASE

    override fun getFrameMetadata() = transParams?.metaData

    override fun getHistory() = history

    override suspend fun doOcr(bitmap: Bitmap, source: String): VisionRecognizeResult? {
        val image = InputImage.fromBitmap(bitmap, getFrameMetadata()?.rotation ?: 0)
        // await() suspends without blocking the Looper that a Task listener would need.
        val text = OcrDispatcher.dispatchOcrClient(source).use { it.process(image).await() }
        // A missing box becomes an empty Rect and missing corners an empty list, so no Block or
        // Line has null geometry.
        val blocks = text.textBlocks.map { block ->
            Block(
                block.text, SerializableRect(block.boundingBox ?: Rect()), block.cornerPoints?.toList().orEmpty(),
                block.lines.map { Line(it.text, SerializableRect(it.boundingBox ?: Rect()), it.cornerPoints?.toList().orEmpty()) }
            )
        }
        if (blocks.isEmpty()) throw NoContentException(ocrResultCode.CONTENTEMPTY.value, "no text recognized")
        return VisionRecognizeResult(ocrResultCode.SUCCESS.value, "", blocks).also { history = it }
    }
}
