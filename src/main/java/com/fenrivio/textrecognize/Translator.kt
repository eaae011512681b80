/*
 * Declares one operation with no arguments and no result.
 */
package com.fenrivio.textrecognize

interface Translator {
    fun translator()
}
