/*
 * Takes one screenshot: a MediaProjection mirrors the screen onto an ImageReader, whose first image
 * is written as a PNG (and added to the gallery when asked); then onFinish(path), or onError once.
 */
package com.baijiayun.livebase.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.io.File

/**
 * resultCode and data are the result of the screen-capture permission request; a null data makes
 * every shot fail with onError.
 */
class ScreenshotUtil(
    private val context: Context,
    private val resultCode: Int,
    private val data: Intent?
) {

    interface OnShotListener {
        fun onFinish(path: String)
        fun onError()
    }

    private var saveToGallery = false

    fun setSaveToGallery(saveToGallery: Boolean) {
        this.saveToGallery = saveToGallery
    }

    fun startScreenShot(listener: OnShotListener) {
        // Every callback, and so both listener methods after the first step, runs on the main
        // looper through this handler.
        val handler = Handler(Looper.getMainLooper())
        val projection = try {
            val manager = context.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE
            ) as MediaProjectionManager
            // A failing system service or a refused result both end as a null projection.
            data?.let { manager.getMediaProjection(resultCode, it) }
        } catch (e: Exception) {
            null
        }
        if (projection == null) {
            listener.onError()
            return
        }
        // Android 14 refuses a virtual display before a callback is registered.
        projection.registerCallback(object : MediaProjection.Callback() {}, handler)
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // One buffered image is enough because only the first frame is ever read.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        // The listener reads this; since its lambda is posted through the main-looper handler, a
        // call made on the main thread finishes the assignment below first.
        var display: VirtualDisplay? = null
        reader.setOnImageAvailableListener({
            // Unregistering first keeps later frames from taking a second image and calling the
            // listener again.
            reader.setOnImageAvailableListener(null, null)
            val path = try {
                // A null image, or any exception including a gallery failure inside save, leaves
                // path null and leads to onError.
                reader.acquireLatestImage()?.use { image ->
                    val plane = image.planes[0]
                    // Rows may be padded past the width; crop the padding off again.
                    val padded = Bitmap.createBitmap(
                        plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888
                    )
                    // Example: width 1080 with rowStride 4352 and pixelStride 4 gives a
                    // 1088-pixel-wide bitmap, whose size matches the buffer; the crop below trims
                    // it to 1080.
                    padded.copyPixelsFromBuffer(plane.buffer)
                    save(Bitmap.createBitmap(padded, 0, 0, width, height))
                }
            } catch (e: Exception) {
                null
            }
            // Display, reader and projection are released before the listener is told, on success
            // and on failure alike.
            display?.release()
            reader.close()
            projection.stop()
            if (path == null) listener.onError() else listener.onFinish(path)
        }, handler)
        // Mirroring starts here; if it throws, the reader and projection are freed and the error
        // is reported.
        try {
            display = projection.createVirtualDisplay(
                "screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
            )
        } catch (e: Exception) {
            reader.close()
            projection.stop()
            listener.onError()
        }
    }

    private fun save(bitmap: Bitmap): String {
        val file = File(context.cacheDir, "screenshot_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (saveToGallery) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            val resolver = context.contentResolver
            // A null uri throws, which the image listener's catch turns into onError.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("gallery refused the image")
            // The gallery gets the same PNG bytes as the cache file.
            resolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) }
        }
        // The cache path is returned even when a gallery copy was made.
        return file.path
    }
}
