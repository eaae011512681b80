/*
 * Sends a bitmap to Cloud Vision's images:annotate REST method and maps the answer into the same
 * Block and Line values the on-device recognizer gives. doOcr runs on the IO dispatcher and goes
 * through these steps: it scales the bitmap down, posts one JSON request with the source code as a
 * language hint, and reads the body from the error or input stream. It then walks the pages,
 * blocks, paragraphs, words and symbols of fullTextAnnotation through the private Gson classes
 * below. setup only stores the TransParams, which getFrameMetadata reads back. Each successful
 * result is also kept as the history.
 */
package com.fenrivio.textrecognize

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import com.google.gson.Gson
import com.lorrimex.ocr.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cloud Vision recognizer: images:annotate with DOCUMENT_TEXT_DETECTION. The system property
 * "cloud.vision.url" replaces the endpoint.
 */
class GoogleRecognizer(private val context: Context, private val key: String?, private val debug: Boolean) : Recognizer {
    private var transParams: TransParams? = null
    private var history: VisionRecognizeResult? = null

    override fun setup(transParams: TransParams) {
        this.transParams = transParams
    }

    override fun getType() = TYPE_GOOGLE_VISION

    override fun getFrameMetadata() = transParams?.metaData

    override fun getHistory() = history

    override suspend fun doOcr(bitmap: Bitmap, source: String): VisionRecognizeResult? = withContext(Dispatchers.IO) {
        // The longer side is capped at MAX_DIMENSION. A 2400x1000 bitmap gives scale 0.5 and is
        // sent as 1200x500. An 800x600 bitmap gives 1.5 and is sent unchanged, so images are never
        // enlarged.
        val scale = MAX_DIMENSION.toFloat() / maxOf(bitmap.width, bitmap.height)
        val image = if (scale >= 1) bitmap else
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        val request = mapOf(
            "requests" to listOf(
                mapOf(
                    "image" to mapOf("content" to bitmapToBase64(image)),
                    "features" to listOf(mapOf("type" to "DOCUMENT_TEXT_DETECTION")),
                    "imageContext" to mapOf("languageHints" to listOf(source))
                )
            )
        )
        // A set system property replaces VISION_URL, which the tests use to reach a local server.
        // A null key falls back to the build's CLOUD_VISION_API_KEY, and the key is URL-encoded
        // into the query.
        val url = System.getProperty("cloud.vision.url", VISION_URL) +
                "?key=" + URLEncoder.encode(key ?: BuildConfig.CLOUD_VISION_API_KEY, "UTF-8")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // These headers let Cloud Vision check a key restricted to Android apps. The cert header
        // is left out when getSignature gives null.
        connection.setRequestProperty("X-Android-Package", context.packageName)
        getSignature(context.packageManager, context.packageName)?.let {
            connection.setRequestProperty("X-Android-Cert", it)
        }
        connection.outputStream.use { it.write(Gson().toJson(request).toByteArray()) }
        // Any status of 400 or more counts as a failure, and the body is then read from
        // errorStream. That stream may be null, in which case answer is empty.
        val failed = connection.responseCode >= 400
        val answer = (if (failed) connection.errorStream else connection.inputStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (debug) Log.d(TAG, answer)
        if (failed) throw IOException("HTTP ${connection.responseCode}: $answer")

        // Only the first response is read, matching the single request sent. An error object
        // inside an otherwise successful answer also becomes an IOException.
        val response = Gson().fromJson(answer, AnnotateResponse::class.java).responses?.firstOrNull()
        response?.error?.let { throw IOException(it.message) }
        val blocks = response?.fullTextAnnotation?.pages.orEmpty().flatMap { it.blocks.orEmpty() }.map { block ->
            val lines = block.paragraphs.orEmpty().map { paragraph ->
                val text = paragraph.words.orEmpty().joinToString(" ") { word ->
                    word.symbols.orEmpty().joinToString("") { it.text.orEmpty() }
                }
                // Symbols are joined with no separator and words with single spaces. Each Cloud
                // Vision paragraph becomes one Line, so one Line here can cover several printed
                // lines.
                corners(paragraph.boundingBox).let { Line(text, rectOf(it), it) }
            }
            // Block text is built from its lines joined by newlines, and its rect and corners come
            // from the block's own vertices.
            corners(block.boundingBox).let { Block(lines.joinToString("\n") { it.text }, rectOf(it), it, lines) }
        }
        if (blocks.isEmpty()) throw NoContentException(ocrResultCode.CONTENTEMPTY.value, "no text recognized")
        VisionRecognizeResult(ocrResultCode.SUCCESS.value, "", blocks).also { history = it }
    }

    /**
     * A missing box or vertex list gives an empty list, which rectOf turns into a 0,0,0,0 rect.
     */
    private fun corners(box: BoundingPoly?) = box?.vertices.orEmpty().map { Point(it.x, it.y) }

    /**
     * Takes the axis-aligned bounds of the polygon: vertices (10,5), (50,5), (50,20) and (10,20)
     * give left 10, top 5, right 50 and bottom 20.
     */
    private fun rectOf(points: List<Point>) = SerializableRect(
        points.minOfOrNull { it.x } ?: 0, points.minOfOrNull { it.y } ?: 0,
        points.maxOfOrNull { it.x } ?: 0, points.maxOfOrNull { it.y } ?: 0
    )

    // The parts of Cloud Vision's answer that are read. Gson leaves a missing x or y at 0.
    private class AnnotateResponse(val responses: List<AnnotateImageResponse>?)
    private class AnnotateImageResponse(val fullTextAnnotation: TextAnnotation?, val error: Status?)
    private class Status(val message: String?)
    private class TextAnnotation(val pages: List<Page>?)
    private class Page(val blocks: List<VisionBlock>?)
    private class VisionBlock(val boundingBox: BoundingPoly?, val paragraphs: List<Paragraph>?)
    private class Paragraph(val boundingBox: BoundingPoly?, val words: List<Word>?)
    private class Word(val symbols: List<Symbol>?)
    private class Symbol(val text: String?)
    private class BoundingPoly(val vertices: List<Vertex>?)
    private class Vertex(val x: Int, val y: Int)

    private companion object {
        const val TAG = "GoogleRecognizer"
        const val VISION_URL = "https://vision.googleapis.com/v1/images:annotate"
    }
}
