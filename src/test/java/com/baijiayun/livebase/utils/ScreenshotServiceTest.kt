/*
 * Drives ScreenshotService under Robolectric, using the shadow projection from ShadowScreen. Each
 * test stores a capture result in fields on ScreenshotService, starts the service once, and then
 * drains the main looper so that every callback posted to it has run. The granted case expects
 * notification 100, a PNG in the cache directory at display size with the shadow's colour, the
 * same bytes in the gallery, a toast and a finish broadcast. The missing case expects the error
 * toast and only an error broadcast.
 */
package com.baijiayun.livebase.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import com.baijiayun.livebase.R
import com.baijiayun.livebase.device.SCREEN_COLOR
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun shoot(resultCode: Int, data: Intent?) {
        ScreenshotService.resultCode = resultCode
        ScreenshotService.data = data
        Robolectric.buildService(ScreenshotService::class.java).create().startCommand(0, 1)
        // Image and handler callbacks are posted to the paused main looper, so the assertions
        // would run before any capture finished without this idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedCaptureSavesScreenToFileAndGallery() {
        // The service's resolver numbers its first insert 1.
        val gallery = ByteArrayOutputStream()
        // Bytes written through openOutputStream on that uri land in this buffer, which stands in
        // for the gallery copy.
        shadowOf(context.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery
        )
        shoot(Activity.RESULT_OK, Intent())

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(100)
        assertEquals("bjy_base_screenshot", notification.channelId)
        assertEquals(context.getString(R.string.bjy_base_screenshot), NotificationCompat.getContentText(notification))
        assertEquals(R.drawable.base_ic_screen_share, notification.smallIcon.resId)
        // single fails if the cache holds zero PNGs or several, so each test relies on starting
        // with no leftover screenshot.
        val file = context.cacheDir.listFiles()!!.single { it.name.endsWith(".png") }
        val png = file.readBytes()
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val metrics = context.resources.displayMetrics
        assertEquals(metrics.widthPixels to metrics.heightPixels, bitmap.width to bitmap.height)
        // The bottom-right pixel lies just inside the cropped edge, so it shows that real pixels
        // were kept and not row padding.
        assertEquals(SCREEN_COLOR, bitmap.getPixel(bitmap.width - 1, bitmap.height - 1))
        assertArrayEquals(png, gallery.toByteArray())
        assertEquals(context.getString(R.string.bjy_base_screenshot_save_to_gallery), ShadowToast.getTextOfLatestToast())
        assertEquals("com.bjy.ACTION_SCREENSHOT_FINISH", shadowOf(context).broadcastIntents.single().action)
    }

    @Test
    fun missingCaptureResultReportsError() {
        // 0 is the value of Activity.RESULT_CANCELED, and the intent is null as well.
        shoot(0, null)
        assertEquals(context.getString(R.string.bjy_base_screenshot_save_to_gallery_error), ShadowToast.getTextOfLatestToast())
        // single also proves that no finish broadcast was sent beside the error one.
        assertEquals("com.bjy.ACTION_SCREENSHOT_ERROR", shadowOf(context).broadcastIntents.single().action)
    }
}
