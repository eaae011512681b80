package com.fenrivio.textrecognize

/**
 * Thrown by a Recognizer that finds no text; code is an ocrResultCode value.
 */
class NoContentException(val code: Int, val msg: String?) : Exception(msg)
