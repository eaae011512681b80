// Stand-in for Google Cloud Vision's images:annotate REST method: an HTTP server on 127.0.0.1 that
// reads each image with tesseract and answers, in Cloud Vision's shape, the fields GoogleRecognizer reads.
package stubs

import android.graphics.Rect
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO

class CloudVisionStub : AutoCloseable {
    /** The key and X-Android-Package of each request, in order. */
    val requests = mutableListOf<Pair<String?, String?>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/v1/images:annotate"

    init {
        server.createContext("/v1/images:annotate") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val key = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.substring(4)
        synchronized(requests) { requests += key to exchange.requestHeaders.getFirst("X-Android-Package") }
        // Any non-empty key is accepted here, unlike Cloud Vision, which rejects a key it does not
        // know.
        val (status, body) = if (key.isNullOrEmpty()) {
            error(403, "PERMISSION_DENIED", "The request is missing a valid API key.")
        } else {
            annotate(exchange.requestBody.readBytes().decodeToString())
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun annotate(json: String): Pair<Int, Any> {
        // Only image.content is read here. Features and languageHints are ignored, while Cloud
        // Vision uses them to choose the detection type and language.
        val responses = JsonParser.parseString(json).asJsonObject.getAsJsonArray("requests").map { request ->
            // bitmapToBase64 breaks lines, so the content is decoded MIME-style.
            val image = Base64.getMimeDecoder().decode(request.asJsonObject["image"].asJsonObject["content"].asString)
            if (ImageIO.read(ByteArrayInputStream(image)) == null) {
                return error(400, "INVALID_ARGUMENT", "Bad image data.")
            }
            val blocks = tesseract(image).groupBy { it.block }.values.map { block ->
                val paragraphs = block.groupBy { it.paragraph }.values.map { paragraph ->
                    val words = paragraph.map { word ->
                        mapOf("boundingBox" to poly(word.box), "symbols" to word.text.map { mapOf("text" to "$it") })
                    }
                    mapOf("boundingBox" to poly(boxOf(paragraph)), "words" to words)
                }
                mapOf("boundingBox" to poly(boxOf(block)), "paragraphs" to paragraphs)
            }
            if (blocks.isEmpty()) mapOf() else mapOf("fullTextAnnotation" to mapOf("pages" to listOf(mapOf("blocks" to blocks))))
        }
        return 200 to mapOf("responses" to responses)
    }

    // Cloud Vision leaves out a coordinate that is 0.
    private fun poly(box: Rect) = mapOf("vertices" to corners(box).map { p -> mapOf("x" to p.x, "y" to p.y).filterValues { it != 0 } })

    private fun error(code: Int, status: String, message: String) =
        code to mapOf("error" to mapOf("code" to code, "message" to message, "status" to status))

    override fun close() = server.stop(0)
}
