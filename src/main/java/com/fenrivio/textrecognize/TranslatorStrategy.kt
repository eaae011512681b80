/*
 * Supplies a Translator through its single translator method, with no arguments.
 */
package com.fenrivio.textrecognize

interface TranslatorStrategy {
    fun translator(): Translator
}
