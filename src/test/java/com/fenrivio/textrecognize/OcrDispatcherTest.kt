/*
 * Checks which recognizer type OcrDispatcher.dispatchOcrTranslator gives for each listed language
 * while Google OCR is enabled and disabled.
 */
package com.fenrivio.textrecognize

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OcrDispatcherTest {
    private val languages = listOf("zh", "JA", "ko", "hi", "ru", "en", "")

    private fun types() = languages.map { OcrDispatcher.dispatchOcrTranslator(RuntimeEnvironment.getApplication(), it).getType() }

    @Test
    fun googleOnlyForItsLanguagesWhileEnabled() {
        setGoogleOcrEnable(true)
        // With it on, zh, JA, ko, hi and ru are expected to go to Cloud Vision, so uppercase JA
        // must match like ja. The en code and the empty code stay on device.
        assertEquals(List(5) { TYPE_GOOGLE_VISION } + List(2) { TYPE_FIREBASE }, types())
        setGoogleOcrEnable(false)
        assertEquals(List(7) { TYPE_FIREBASE }, types())
    }
}
