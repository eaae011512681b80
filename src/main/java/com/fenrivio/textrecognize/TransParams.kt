/*
 * Pairs frame metadata with the recognition language passed to Recognizer.setup.
 */
package com.fenrivio.textrecognize

data class TransParams(val metaData: FrameMetadata, val recognizeLanguage: String)
