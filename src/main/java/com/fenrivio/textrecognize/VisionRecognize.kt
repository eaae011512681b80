/*
 * Runs an OCR translator chosen by OcrDispatcher on a bitmap and returns the outcome as a JSON
 * string of VisionRecognizeResult. Each entry point builds FrameMetadata from the bitmap size and
 * rotation, calls setup before doOcr, and blocks the calling thread until the suspend call
 * finishes. The setters only forward Google OCR settings to OcrDispatcher.
 */
package com.fenrivio.textrecognize

import android.graphics.Bitmap
import android.util.Log

import androidx.annotation.Keep

import com.google.gson.Gson
import com.fenrivio.core.HaveFun

import kotlinx.coroutines.runBlocking

@Keep
fun HaveFun.visionRecognize(bitmap: Bitmap, rotation: Int, source: String): String {
    // Turns the Google OCR flag off before dispatch, so the choice below sees it disabled whatever
    // earlier setGoogleOcrEnable calls set.
    OcrDispatcher.setGoogleOcrEnable(false)
    val mOcr = OcrDispatcher.dispatchOcrTranslator(this@visionRecognize.applicationContext, source)
    val metadata = FrameMetadata.Builder().setHeight(bitmap.height)
        .setWidth(bitmap.width)
        .setRotation(rotation).build()

    mOcr.setup(TransParams(metadata, source))
    return runBlocking {
        // Only NoContentException becomes a result here; any other exception escapes to the
        // caller.
        val result = try {
            mOcr.doOcr(bitmap, source)
        } catch (ex: NoContentException) {
            Log.e("VisionRecognize", "recognize error", ex)
            VisionRecognizeResult(
                ex.code,
                ex.msg ?: "",
                blocks = arrayListOf(),
            )
        }
        Gson().toJson(result)
    }
}

@Keep
fun setGoogleOcrEnable(enable: Boolean) {
    OcrDispatcher.setGoogleOcrEnable(enable)
}

@Keep
fun setGoogleOcrKey(key: String?) {
    OcrDispatcher.setGoogleOcrKey(key)
}

@Keep
fun setGoogleOcrDebug(debug: Boolean) {
    OcrDispatcher.setGoogleOcrDebug(debug)
}


@Keep
fun HaveFun.visionChooseRecognizes(bitmap: Bitmap, rotation: Int, source: String): String {
    // Unlike visionRecognize, this leaves the Google OCR flag as the setters last set it.
    val mOcr = OcrDispatcher.dispatchOcrTranslator(this@visionChooseRecognizes.applicationContext, source)
    val metadata = FrameMetadata.Builder().setHeight(bitmap.height)
        .setWidth(bitmap.width)
        .setRotation(rotation).build()
    mOcr.setup(TransParams(metadata, source))
    return runBlocking {
        val result = try {
            mOcr.doOcr(bitmap, source)
        } catch (ex: Exception) {
            Log.e("Hi-VisionRecognize", "recognize error", ex)
            if(ex is NoContentException){
                VisionRecognizeResult(
                    ex.code,
                    ex.msg ?: "",
                    blocks = arrayListOf(),
                )
            }else{
                // Any other failure becomes NETWORKERROR, so the JSON has code 404 and an empty
                // msg.
                VisionRecognizeResult(
                    ocrResultCode.NETWORKERROR.value,
                    msg = "",
                    blocks = arrayListOf(),
                )
            }
        }
        Gson().toJson(result)
    }
}
