/*
 * Takes one screenshot from a foreground service of media projection type and reports the outcome
 * by toast and broadcast. Callers first store resultCode and data in the companion, then start the
 * service; onStartCommand calls startForeground and only after that runs screenshot(), which hands
 * those values to ScreenshotUtil with gallery saving on. The listener shows a toast and sends a
 * finish or error broadcast; onDestroy removes the notification.
 */
package com.baijiayun.livebase.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.baijiayun.bjyutils.PackageInfoUtils
import com.baijiayun.bjyutils.toast.ToastCompat
import com.baijiayun.livebase.R

class ScreenshotService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 100

        /**
         * Shared by the whole process, not per start; each start reads whatever was stored last,
         * and until set they hold 0 and null.
         */
        var resultCode: Int = 0
        var data: Intent? = null

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val notification = createNotification()
        // From API 33 the service declares the media projection type; this happens before
        // screenshot() so capture starts with the service already in the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
        }
        screenshot()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun screenshot() {
        val screenshotUtil = ScreenshotUtil(this, resultCode, data)
        screenshotUtil.setSaveToGallery(true)
        screenshotUtil.startScreenShot(object : ScreenshotUtil.OnShotListener {
            // On success a toast is shown and an intent with the finish action is broadcast for
            // any registered receiver.
            override fun onFinish(path: String) {
                ToastCompat.showToast(
                    this@ScreenshotService,
                    getString(R.string.bjy_base_screenshot_save_to_gallery),
                    Toast.LENGTH_SHORT
                )
                val intent = Intent("com.bjy.ACTION_SCREENSHOT_FINISH")
                sendBroadcast(intent)
            }

            // Failure mirrors the success path with the error string and action.
            override fun onError() {
                ToastCompat.showToast(
                    this@ScreenshotService,
                    getString(R.string.bjy_base_screenshot_save_to_gallery_error),
                    Toast.LENGTH_SHORT
                )
                val intent = Intent("com.bjy.ACTION_SCREENSHOT_ERROR")
                sendBroadcast(intent)
            }

        })
    }

    @Suppress("DEPRECATION")
    override fun onDestroy() {
        super.onDestroy()
        // 取消通知显示
        stopForeground(true)
    }

    @Suppress("DEPRECATION")
    private fun createNotification(): Notification {
        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // As in the other two services, the channel here is registered from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "bjy_base_screenshot_name"
            val description = "bjy_base_screenshot"
            val channel = NotificationChannel(
                "bjy_base_screenshot", name, NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = description
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "bjy_base_screenshot")
        builder.setContentTitle(PackageInfoUtils.getAppName(this))
        builder.setContentText(getString(R.string.bjy_base_screenshot))
        builder.setContentIntent(null)
        builder.setSmallIcon(R.drawable.base_ic_screen_share)
        builder.setWhen(System.currentTimeMillis())

        return builder.build()
    }
}
