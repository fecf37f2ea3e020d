/*
 * Stand-in for a device's screen, which Robolectric does not have: a granted screen-capture
 * result (RESULT_OK) gives a MediaProjection, and each virtual display made from it shows
 * SCREEN_COLOR on its surface. Registered for the tests in robolectric.properties.
 */
package com.baijiayun.livebase.device

import android.app.Activity
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

const val SCREEN_COLOR = 0xFF2E7D32.toInt()

@Implements(MediaProjectionManager::class)
class ShadowMediaProjectionManager {

    @Implementation
    protected fun getMediaProjection(resultCode: Int, data: Intent): MediaProjection? {
        // Any RESULT_OK gives a projection here without reading the intent, while the real manager
        // takes the projection token from the intent's extras.
        if (resultCode != Activity.RESULT_OK) return null
        return MediaProjection(RuntimeEnvironment.getApplication(), IMediaProjection.Default())
    }
}

@Implements(MediaProjection::class)
class ShadowMediaProjection {

    @RealObject
    private lateinit var projection: MediaProjection

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface,
        callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay {
        val display = reflector(Real::class.java, projection)
            .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler)
        val canvas = surface.lockHardwareCanvas()
        // One fixed colour is drawn once, where a real projection keeps mirroring the live screen.
        canvas.drawColor(SCREEN_COLOR)
        surface.unlockCanvasAndPost(canvas)
        return display
    }

    @ForType(MediaProjection::class)
    private interface Real {
        @Direct
        fun createVirtualDisplay(
            name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface,
            callback: VirtualDisplay.Callback?, handler: Handler?
        ): VirtualDisplay
    }
}
