// Stand-in OCR engine shared by the ML Kit and Cloud Vision stand-ins: runs Debian's tesseract.
package stubs

import android.graphics.Point
import android.graphics.Rect
import java.io.File

/** One word that tesseract found, with the block, paragraph and line it stands in. */
class OcrWord(val block: Int, val paragraph: Int, val line: Int, val text: String, val box: Rect)

/** Runs `tesseract FILE stdout -l eng tsv` on an encoded image and reads its word rows. */
fun tesseract(image: ByteArray): List<OcrWord> {
    val file = File.createTempFile("ocr", ".img")
    try {
        file.writeBytes(image)
        val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "eng", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val rows = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { "tesseract failed on ${file.path}" }
        // level page block par line word left top width height conf text; level 5 is a word.
        return rows.map { it.split('\t') }.filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }.map {
            val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
            OcrWord(it[2].toInt(), it[3].toInt(), it[4].toInt(), it[11], Rect(left, top, left + width, top + height))
        }
    } finally {
        file.delete()
    }
}

/** The box around all the words. */
fun boxOf(words: List<OcrWord>) = Rect(words[0].box).apply { words.forEach { union(it.box) } }

/** The box's corners, clockwise from the top left. */
fun corners(box: Rect) = listOf(
    Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom)
)
