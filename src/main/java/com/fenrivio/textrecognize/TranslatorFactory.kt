/*
 * Builds the two Recognizer kinds that OcrDispatcher chooses between. The Google kind also takes
 * the optional key and a debug flag that defaults to off.
 */
package com.fenrivio.textrecognize

import android.content.Context

class TranslatorFactory{

    companion object {
        fun getFirebaseRecognizer(context: Context): Recognizer {
            return FirebaseRecognizer(context)
        }
        fun getGoogleRecognizer(
            context: Context,
            key: String?,
            debug: Boolean = false
        ): Recognizer {
            return GoogleRecognizer(context, key, debug)
        }

    }
}
