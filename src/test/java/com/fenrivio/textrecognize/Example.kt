/*
 * Runs recognition once on the image file named by a system property and prints the JSON result.
 * By default this goes on device through visionRecognize. When google is true, it goes through
 * visionChooseRecognizes against a local CloudVisionStub. Rotation defaults to 0 and language to
 * en.
 */
package com.fenrivio.textrecognize

import android.graphics.BitmapFactory
import com.fenrivio.core.HaveFun
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CloudVisionStub

/**
 * mvn test -Dtest=Example -Dimage=PATH [-Dlang=CODE] [-Drotation=DEGREES] [-Dgoogle=true]
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun recognize() {
        val app = RuntimeEnvironment.getApplication() as HaveFun
        val bitmap = BitmapFactory.decodeFile(System.getProperty("image"))
        val rotation = System.getProperty("rotation", "0").toInt()
        val lang = System.getProperty("lang", "en")
        val json = if (System.getProperty("google").toBoolean()) {
            // The URL property is pointed at the stub before the call, so no request leaves the
            // machine, and the stub is closed afterwards.
            CloudVisionStub().use { cloudVision ->
                System.setProperty("cloud.vision.url", cloudVision.url)
                setGoogleOcrEnable(true)
                setGoogleOcrKey("example-key")
                setGoogleOcrDebug(true)
                app.visionChooseRecognizes(bitmap, rotation, lang)
            }
        } else {
            app.visionRecognize(bitmap, rotation, lang)
        }
        println(json)
    }
}
