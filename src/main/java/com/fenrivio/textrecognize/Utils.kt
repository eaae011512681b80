/*
 * Gathers stand-alone helpers: permission and network checks, saving languages to preferences,
 * hashing, free storage space, text fitting, clipboard copy and bitmap encoding. None keeps state
 * between calls. Each reads only its arguments, the given Context, or the constants declared here.
 */
package com.fenrivio.textrecognize

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.common.io.BaseEncoding
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Keys for language codes and their display labels, stored in the PREFER_NAME preferences file by
 * saveLanguage.
 */
const val PREFER_KEY_SOURCE_LANG = "key_source_lang"
const val PREFER_KEY_TARGET_LANG = "key_target_lang"
const val PREFER_KEY_SOURCE_LANG_LABEL = "key_source_lang_label"
const val PREFER_KEY_TARGET_LANG_LABEL = "key_target_lang_label"
const val PREFER_NAME = "prefer_camera"
/**
 * Text sizes in sp; getAutofitTextSize stops shrinking at MIN_TEXT_SIZE.
 */
const val MAX_TEXT_SIZE = 16
const val MIN_TEXT_SIZE = 4

/**
 * checkPermission requires every entry here to be granted.
 */
val PERMISSIONS_REQUIRED = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

fun checkPermission(context: Context): Boolean {
    // all returns false at the first permission not granted.
    return PERMISSIONS_REQUIRED.all {
        ContextCompat.checkSelfPermission(
            context,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }
}

fun saveLanguage(context: Context, preferKey: String = PREFER_KEY_SOURCE_LANG, value: String) {
    val prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)
    // apply makes the value visible in memory at once but writes to disk asynchronously.
    prefer.edit().putString(preferKey, value).apply()
}

fun Context.isNetworkConnected(): Boolean {
    val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // API 23 and later inspect the capabilities of the active network; older releases use
    // NetworkInfo.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        // Check for relevant network types
        return when {
            activeNetwork.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            ) -> true
            activeNetwork.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            ) -> true
            activeNetwork.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET
            ) -> true
            // Any other transport alone reports not connected.
            activeNetwork.hasTransport(
                NetworkCapabilities.TRANSPORT_BLUETOOTH
            ) -> true
            else -> false
        }
    } else {
        // Before API 23, the result comes straight from isConnected, whatever the transport.
        val networkInfo = connectivityManager.activeNetworkInfo ?: return false
        return networkInfo.isConnected
    }
}


fun crypt(str: String): String {
    // Empty input returns an empty string without hashing.
    if (str.isEmpty()) return ""
    val hexString = StringBuffer()
    try {
        val md = MessageDigest.getInstance("MD5")
        // toByteArray encodes the string as UTF-8.
        md.update(str.toByteArray())
        val hash = md.digest()
        for (i in hash.indices) {
            // Masks the signed byte to 0..255 and pads values under 16, so byte 0x0a becomes "0a"
            // rather than "a"; a full digest gives 32 lowercase hex characters.
            if (hash[i].toInt() and 0xff < 0x10)
                hexString.append('0' + Integer.toHexString(hash[i].toInt() and 0xff))
            else
                hexString.append(Integer.toHexString(hash[i].toInt() and 0xff))
        }
    } catch (e: NoSuchAlgorithmException) {
        // If MD5 is unavailable, the still-empty buffer is returned.
        e.printStackTrace()
    }
    return hexString.toString()
}

/**
 * 判断SD卡是否已挂载
 */
fun isSDCardEnable(): Boolean {
    return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}

/**
 * 获取SD卡空闲空间（KB），不可用时返回-1
 */
fun getFreeSpace(): Long {
    if (!isSDCardEnable()) {
        // -1 marks storage that is not mounted, distinct from 0 KB free.
        return -1
    }
    val statFs = StatFs(Environment.getExternalStorageDirectory().path)
    val blockSize = statFs.blockSizeLong
    val freeSpace = statFs.availableBlocksLong
    // Integer division truncates: 1000 available blocks of 4096 bytes gives 4000 KB.
    return freeSpace * blockSize / 1024
}


/**
 * Returns MessageDigest.digest() as SHA1
 *
 * @param sig APK signature
 * @return String base16 lowercase encoded signature
 */
private fun signatureDigest(sig: Signature): String? {
    val signature = sig.toByteArray()

    try {
        val md = MessageDigest.getInstance("SHA1")
        val digest = md
            .digest(signature)
        // The 20-byte SHA-1 digest becomes 40 lowercase hex characters.
        return BaseEncoding.base16().lowerCase()
            .encode(digest)
    } catch (e: NoSuchAlgorithmException) {
        return null
    }
}

/**
 * Returns the SHA1 signature for the given package, base16 lowercase encoded
 *
 * @param pm          the package manager provider
 * @param packageName the app package name
 * @return String the SHA1 signature base16 lowercase encoded
 */
fun getSignature(pm: PackageManager, packageName: String): String? {
    try {
        // Only the first signing certificate returned is hashed below.
        val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

        // Missing package info or a missing first signature yields null instead of throwing.
        return if (packageInfo == null
            || packageInfo.signatures == null || packageInfo.signatures.isEmpty()
            || packageInfo.signatures[0] == null
        ) {
            null
        } else signatureDigest(packageInfo.signatures[0])


    } catch (e: PackageManager.NameNotFoundException) {
        return null
    }

}


fun getAutofitTextSize(
    text: String,
    paint: TextPaint,
    rect: Rect,
    maxTextSize: Int,
    context: Context
): Int {
    // Sizes are in sp and are converted to pixels with the screen's display metrics before each
    // layout.
    var textsize = maxTextSize
    val displayMetrics = context.resources.displayMetrics
    paint.textSize =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            textsize.toFloat(),
            displayMetrics
        )
    // The layout wraps at the rect's width, so only its height decides whether the text fits.
    var staticLayout =
        StaticLayout(
            text,
            paint,
            rect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            true
        )
    // Shrinks by 1 sp per pass: with maxTextSize 16 and text that first fits at 13, the layouts at
    // 16, 15 and 14 overflow and 13 is returned.
    while (staticLayout.height > rect.height()) {
        // At the floor the size is returned even though the text still overflows, so a maxTextSize
        // at or below MIN_TEXT_SIZE comes back unchanged.
        if (textsize <= MIN_TEXT_SIZE) {
            return textsize
        }
        textsize--
        paint.textSize =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textsize.toFloat(),
                displayMetrics
            )
        staticLayout =
            StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
    }
    // paint is left set to the returned size, so callers can draw with it directly.
    return textsize
}

/**
 * 将文本复制到剪切板
 *
 * @param label 标题
 * @param text  文本
 */
fun Context.clipboard(label: CharSequence, text: CharSequence) {
    try {
        // Prefixes the label with the package name, so label "ocr" becomes "<packageName>_ocr".
        val newLabel = "${packageName}_$label"
        val cm: ClipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData: ClipData = ClipData.newPlainText(newLabel, text)
        cm.setPrimaryClip(clipData)
    } catch (e: Exception) {
        // Any exception is printed and the copy is skipped.
        e.printStackTrace()
    }
}


/**
 * bitmap转为base64
 */
fun bitmapToBase64(bitmap: Bitmap): String? {
    var result: String? = null
    var baos: ByteArrayOutputStream? = null
    try {
        baos = ByteArrayOutputStream()
        // Full-quality JPEG, which drops any transparency in the bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

        baos.flush()
        // Closing a ByteArrayOutputStream keeps its buffer, so toByteArray still returns the
        // bytes.
        baos.close()

        val bitmapBytes: ByteArray = baos.toByteArray()
        // Base64.DEFAULT inserts a line break every 76 characters.
        result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        // Closes again for the case where an exception came before the first close; a second close
        // has no effect.
        try {
            if (baos != null) {
                baos.flush()
                baos.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    // null only when an IOException was caught; other exceptions propagate.
    return result
}
