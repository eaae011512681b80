/*
 * Robolectric tests for the package's top-level helper functions, run against the shared test
 * application. Each test sets up state through shadows or plain Android calls, then checks what
 * the helper returns. Most tests cover both a passing and a failing case.
 */
package com.fenrivio.textrecognize

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.text.TextPaint
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun checkPermissionNeedsAllThree() {
        // After all of PERMISSIONS_REQUIRED is granted, denying READ_EXTERNAL_STORAGE alone must
        // make checkPermission false, so every listed permission is required.
        shadowOf(app).grantPermissions(*PERMISSIONS_REQUIRED)
        assertTrue(checkPermission(app))
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertFalse(checkPermission(app))
    }

    @Test
    fun saveLanguageWritesPreferCamera() {
        saveLanguage(app, PREFER_KEY_TARGET_LANG, "ja")
        // The value is expected under PREFER_KEY_TARGET_LANG in the PREFER_NAME preferences file,
        // and mode 0 is MODE_PRIVATE.
        assertEquals("ja", app.getSharedPreferences(PREFER_NAME, 0).getString(PREFER_KEY_TARGET_LANG, null))
    }

    @Test
    fun isNetworkConnectedNeedsATransport() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the active network Wi-Fi capabilities. Once the active network info is cleared,
        // isNetworkConnected must report false.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        assertTrue(app.isNetworkConnected())
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(app.isNetworkConnected())
    }

    @Test
    fun cryptIsPaddedMd5() {
        // Expects 32 lowercase hex digits for "a", and an empty string rather than a digest for
        // empty input.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", crypt("a"))
        assertEquals("", crypt(""))
    }

    @Test
    fun freeSpaceNeedsMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The arguments are total, free and available blocks. With Robolectric's 4096-byte blocks,
        // the expected 10*4096/1024 = 40 shows that getFreeSpace counts available blocks in KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 10)
        assertTrue(isSDCardEnable())
        assertEquals(10L * 4096 / 1024, getFreeSpace())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        assertFalse(isSDCardEnable())
        // A result of -1 marks storage that is not mounted.
        assertEquals(-1L, getFreeSpace())
    }

    @Test
    fun getSignatureDigestsTheFirstSignature() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.signed"
            // Signature takes hex text. getSignature is expected to give 40 lowercase hex digits,
            // the length of a SHA-1 digest, and null for a package that is not installed.
            signatures = arrayOf(Signature("0102ab"))
        })
        assertTrue(getSignature(app.packageManager, "com.example.signed")!!.matches(Regex("[0-9a-f]{40}")))
        assertNull(getSignature(app.packageManager, "com.example.unknown"))
    }

    @Test
    fun autofitTextSizeShrinksDownToTheMinimum() {
        val text = "Recognized text that is too long for its box"
        val shrunk = getAutofitTextSize(text, TextPaint(), Rect(0, 0, 300, 20), MAX_TEXT_SIZE, app)
        // A 300x20 box must shrink this text to a size strictly between MIN_TEXT_SIZE and
        // MAX_TEXT_SIZE. Fifty copies in a 50x5 box cannot fit and must stop at MIN_TEXT_SIZE
        // rather than go lower.
        assertTrue(shrunk in MIN_TEXT_SIZE + 1 until MAX_TEXT_SIZE)
        assertEquals(MIN_TEXT_SIZE, getAutofitTextSize(text.repeat(50), TextPaint(), Rect(0, 0, 50, 5), MAX_TEXT_SIZE, app))
    }

    @Test
    fun clipboardLabelsWithPackage() {
        app.clipboard("result", "Hello")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Hello", clip.getItemAt(0).text)
        // The clip label is expected to be the package name, an underscore, then the given label.
        assertEquals("${app.packageName}_result", clip.description.label)
    }

    @Test
    fun bitmapToBase64IsAJpegOfTheBitmap() {
        // Decoding only the bounds of a blank 30x20 bitmap checks the JPEG type and size without
        // loading its pixels.
        val bytes = Base64.decode(bitmapToBase64(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)), Base64.DEFAULT)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        assertEquals(listOf("image/jpeg", 30, 20), listOf(options.outMimeType, options.outWidth, options.outHeight))
    }
}
