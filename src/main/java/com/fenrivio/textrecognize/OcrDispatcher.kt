/*
 * Chooses which Recognizer handles a source language, using settings held in one process-wide
 * object. Callers set the enable flag, key and debug flag first; dispatchOcrTranslator reads them
 * on every call, so a change affects only later dispatches. A GoogleRecognizer is built only when
 * the flag is on and the language falls in one of the listed groups. Every other case gets a
 * FirebaseRecognizer.
 */
package com.fenrivio.textrecognize

import android.content.Context
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object OcrDispatcher {

    private var googleOcrEnable = false
    private var debug = false
    private var googleOcrKey: String? = null

    fun setGoogleOcrEnable(googleOcrEnable: Boolean) {
        this.googleOcrEnable = googleOcrEnable
    }

    fun setGoogleOcrKey(key: String?) {
        googleOcrKey = key
    }

    fun setGoogleOcrDebug(debug: Boolean = false) {
        this.debug = debug
    }

    fun dispatchOcrTranslator(context: Context, sourceLanguage: String): Recognizer {
        return if (needGoogleRecognizer(sourceLanguage)) {
            TranslatorFactory.getGoogleRecognizer(
                context,
                googleOcrKey,
                debug
            )
        } else {
            TranslatorFactory.getFirebaseRecognizer(context)
        }
    }

    /**
     * The three single tags compare ignoring case, but the last two checks are case-sensitive, and
     * the list is split on commas.
     */
    private fun needGoogleRecognizer(sourceLanguage: String): Boolean {
        return when {
            sourceLanguage.equals(
                chineseTag,
                true
            ) -> googleOcrEnable
            sourceLanguage.equals(japaneseTag, true) -> googleOcrEnable
            sourceLanguage.equals(koreanTag, true) -> googleOcrEnable
            devanagariTags.contains(sourceLanguage) ->
                googleOcrEnable
            nonFreeOcrLanguages.split(",").contains(
                sourceLanguage
            ) -> googleOcrEnable
            else -> false
        }

    }
    /**
     * Returns a client with the Latin default options whatever sourceLanguage is.
     */
    internal fun dispatchOcrClient(sourceLanguage: String): TextRecognizer {

        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }


}
