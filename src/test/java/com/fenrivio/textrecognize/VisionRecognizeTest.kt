/*
 * End-to-end tests of visionRecognize and visionChooseRecognizes on the Robolectric application,
 * using a two-line image resource and a blank white bitmap. The JSON results are parsed into
 * VisionRecognizeResult to check the code (200 found, 204 empty, 404 network failure) and the
 * text. Before each test, the Cloud Vision URL points at a closed local port and a test key is
 * set. A test therefore only reaches a server by opening CloudVisionStub through withCloudVision.
 */
package com.fenrivio.textrecognize

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import com.fenrivio.core.HaveFun
import com.google.gson.Gson
import com.lorrimex.ocr.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CloudVisionStub
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class VisionRecognizeTest {
    private val app = RuntimeEnvironment.getApplication() as HaveFun
    private val twoLines = javaClass.getResourceAsStream("/two-lines.png").use { BitmapFactory.decodeStream(it) }
    private val blank = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    private fun result(json: String) = Gson().fromJson(json, VisionRecognizeResult::class.java)

    private fun assertHoldsBothLines(result: VisionRecognizeResult) {
        assertEquals(200, result.code)
        assertTrue(result.blocks.single().text.let { "Hello World" in it && "Second Line" in it })
    }

    /**
     * Opens a stub server, points the URL property at it and turns Google OCR on. The server stops
     * when test returns or throws.
     */
    private fun withCloudVision(test: (CloudVisionStub) -> Unit) = CloudVisionStub().use {
        System.setProperty("cloud.vision.url", it.url)
        setGoogleOcrEnable(true)
        test(it)
    }

    @Before
    fun pointCloudVisionAtAClosedPort() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so any request fails to connect.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("cloud.vision.url", "http://127.0.0.1:$port/v1/images:annotate")
        setGoogleOcrKey("test-key")
    }

    @Test
    fun visionRecognizeReadsEachLineOnDeviceAndTurnsGoogleOcrOff() {
        setGoogleOcrEnable(true)
        // Even with Google OCR enabled, visionRecognize reads ja on device. Afterwards the
        // dispatcher is expected to give the on-device recognizer for ja as well.
        val found = result(app.visionRecognize(twoLines, 0, "ja"))
        assertHoldsBothLines(found)
        assertEquals(listOf("Hello World", "Second Line"), found.blocks.single().lines.map { it.text })
        assertEquals(TYPE_FIREBASE, OcrDispatcher.dispatchOcrTranslator(app, "ja").getType())
        val empty = result(app.visionRecognize(blank, 0, "en"))
        // A blank image is expected to give code 204 with no blocks rather than an exception.
        assertEquals(204, empty.code)
        assertTrue(empty.blocks.isEmpty())
    }

    @Test
    fun firebaseRecognizerKeepsItsLastResult() = runBlocking {
        val recognizer = TranslatorFactory.getFirebaseRecognizer(app)
        val metadata = FrameMetadata.Builder().setWidth(420).setHeight(130).setRotation(0).build()
        // getHistory is null before any OCR. After doOcr it must be the very object returned, and
        // getFrameMetadata the instance passed in through TransParams.
        assertNull(recognizer.getHistory())
        recognizer.setup(TransParams(metadata, "en"))
        assertSame(recognizer.doOcr(twoLines, "en"), recognizer.getHistory())
        assertSame(metadata, recognizer.getFrameMetadata())
    }

    @Test
    fun cloudVisionReadsTheImageWithTheKey() = withCloudVision { cloudVision ->
        assertHoldsBothLines(result(app.visionChooseRecognizes(twoLines, 0, "ja")))
        // With the key cleared, the build's CLOUD_VISION_API_KEY must be sent instead. The stub
        // records each key and package pair in order.
        setGoogleOcrKey(null)
        assertEquals(204, result(app.visionChooseRecognizes(blank, 0, "ja")).code)
        assertEquals(
            listOf("test-key" to app.packageName, BuildConfig.CLOUD_VISION_API_KEY to app.packageName),
            cloudVision.requests
        )
    }

    @Test
    fun cloudVisionFailuresAreNetworkErrors() {
        setGoogleOcrEnable(true)
        val unreachable = result(app.visionChooseRecognizes(twoLines, 0, "ja"))
        // The closed port makes the connection fail, which is expected to come back as code 404
        // with no blocks.
        assertEquals(404, unreachable.code)
        assertTrue(unreachable.blocks.isEmpty())
        withCloudVision {
            // An empty key reaches the stub, which answers 403, and that too must come back as
            // 404.
            setGoogleOcrKey("")
            assertEquals(404, result(app.visionChooseRecognizes(twoLines, 0, "ja")).code)
        }
    }

    @Test
    fun visionChooseRecognizesStaysOnDeviceWithoutGoogleOcr() = withCloudVision { cloudVision ->
        setGoogleOcrEnable(false)
        assertHoldsBothLines(result(app.visionChooseRecognizes(twoLines, 0, "ja")))
        setGoogleOcrEnable(true)
        assertHoldsBothLines(result(app.visionChooseRecognizes(twoLines, 0, "en")))
        // Neither call may reach Cloud Vision: the first because Google OCR is off, the second
        // because en is expected to stay on device while it is on.
        assertTrue(cloudVision.requests.isEmpty())
    }

    @Test
    fun resultSurvivesAParcel() {
        val line = Line("Hi", SerializableRect(Rect(1, 2, 3, 4)), listOf(Point(1, 2)))
        val result = VisionRecognizeResult(200, "", listOf(Block("Hi", line.rect, listOf(Point(1, 2)), listOf(line))))
        val parcel = Parcel.obtain()
        // Reading back from position 0 must give an equal result, covering every nested Block,
        // Line, rect and Point list.
        parcel.writeParcelable(result, 0)
        parcel.setDataPosition(0)
        assertEquals(result, parcel.readParcelable(javaClass.classLoader, VisionRecognizeResult::class.java))
    }
}
