/*
 * Runs as a foreground service declaring microphone and media playback types, showing an ongoing
 * notification for as long as it is started. Unlike the background service it has no
 * app-foreground check: every onStartCommand builds the notification with createNotification and
 * calls startForeground, and onDestroy removes it.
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
import androidx.core.app.NotificationCompat
import com.baijiayun.bjyutils.PackageInfoUtils
import com.baijiayun.livebase.R

class ScreenShareService : Service() {

    companion object {
        /**
         * Unique among the three services' ids (100, 101, 102), so each keeps its own
         * notification.
         */
        private const val NOTIFICATION_ID = 102
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val notification = createNotification()
        // Below API 33 the two-argument form is used; from 33 the two service types are combined
        // with a bitwise or into one flags value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        }
        // Returns the base Service's default start mode.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Deprecated stopForeground(true) leaves foreground state and also removes the notification.
     */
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "bjy_base_screen_share_name"
            val description = "bjy_base_screen_share"
            val channel = NotificationChannel(
                "bjy_base_screen_share", name, NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = description
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        // The channel id here must match the one registered above.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "bjy_base_screen_share")
        builder.setContentTitle(PackageInfoUtils.getAppName(this))
        builder.setContentIntent(null)
        builder.setSmallIcon(R.drawable.bjy_base_ic_launcher)
        builder.setWhen(System.currentTimeMillis())

        return builder.build()
    }

}
