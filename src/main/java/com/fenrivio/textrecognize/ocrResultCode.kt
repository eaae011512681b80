/*
 * Status values for VisionRecognizeResult.code; NETWORKERROR is used for unexpected OCR failures.
 */
package com.fenrivio.textrecognize

enum class ocrResultCode(val value: Int) {
    // 网络错误
    NETWORKERROR(404),

    SUCCESS(200),

    // 无内容（无法识别到文字）
    CONTENTEMPTY(204),
}
