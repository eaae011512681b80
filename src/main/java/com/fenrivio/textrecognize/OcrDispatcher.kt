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

    /**
     * Builds a new recognizer on every call and reads the key and debug flag at that moment, so
     * set them before dispatching.
     */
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
     * Only Chinese, Japanese, Korean, Devanagari and non-free OCR languages can reach the Google
     * recognizer, and only while googleOcrEnable is set. The Devanagari and non-free lists match
     * case-sensitively, unlike the three single tags.
     */
    private fun needGoogleRecognizer(sourceLanguage: String): Boolean {
        return when {
            sourceLanguage.equals(
                getChineseTag(),
                true
            ) -> googleOcrEnable
            sourceLanguage.equals(getJapaneseTag(), true) -> googleOcrEnable
            sourceLanguage.equals(getKoreanTag(), true) -> googleOcrEnable
            getDevanagariTags().contains(sourceLanguage) ->
                googleOcrEnable
            getNonFreeOcrLanguages().contains(
                sourceLanguage
            ) -> googleOcrEnable
            else -> false
        }

    }
    /**
     * Always builds a Latin-script ML Kit client with default options, whatever sourceLanguage is.
     */
    internal fun dispatchOcrClient(sourceLanguage: String): TextRecognizer {

        var client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return client
    }


}
