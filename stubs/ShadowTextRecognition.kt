// Stand-in for ML Kit's on-device text recognition, whose engine is native Android code: a
// Robolectric shadow of TextRecognition whose client reads the image with tesseract.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractTextRecognizer()
    }
}

private class TesseractTextRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(recognize(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun recognize(image: InputImage): Text {
        // Only bitmap-backed images are read here, while ML Kit also reads byte buffers and media
        // images.
        val source = image.bitmapInternal ?: throw UnsupportedOperationException("only bitmap images are read here")
        val bitmap = Bitmap.createBitmap(
            source, 0, 0, source.width, source.height, Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
        )
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val blocks = tesseract(png).groupBy { it.block }.values.map { words ->
            val lines = words.groupBy { it.paragraph to it.line }.values.map { line ->
                val box = boxOf(line)
                // Every line is tagged "en" with no elements here, whereas ML Kit reports the
                // detected language and the line's elements.
                Text.Line(line.joinToString(" ") { it.text }, box, corners(box), "en", null, listOf<Text.Element>(), 0f, 1f)
            }
            val box = boxOf(words)
            Text.TextBlock(lines.joinToString("\n") { it.text }, box, corners(box), "en", null, lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    private fun unsupported(): Task<Text> = Tasks.forException(UnsupportedOperationException("only InputImage is read here"))

    override fun process(image: MlImage) = unsupported()

    override fun process(bitmap: Bitmap, rotation: Int) = process(InputImage.fromBitmap(bitmap, rotation))

    override fun process(image: Image, rotation: Int) = unsupported()

    override fun process(image: Image, rotation: Int, matrix: Matrix) = unsupported()

    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int) = unsupported()

    override fun getDetectorType() = Detector.TYPE_TEXT_RECOGNITION

    override fun getOptionalFeatures() = arrayOf<Feature>()

    override fun close() {}
}
