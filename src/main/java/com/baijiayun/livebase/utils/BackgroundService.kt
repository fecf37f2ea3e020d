/*
 * Promotes the service to the foreground with an ongoing notification, but only if the start
 * request arrives while the app is in the foreground. onStartCommand builds the notification via
 * createNotification, then calls startForeground; onDestroy removes it again.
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
import com.baijiayun.bjyutils.kt.isAppForeground
import com.baijiayun.livebase.R

class BackgroundService : Service() {

    companion object {
        /**
         * Differs from the ids of the other two services here, so their notifications never
         * replace each other.
         */
        private const val NOTIFICATION_ID = 101
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 进入后台
        if (!isAppForeground(this)) {
            // Skips startForeground entirely; START_NOT_STICKY stops the system from recreating
            // the service after it is killed.
            return START_NOT_STICKY
        }
        val notification = createNotification()
        when {
            // API 33 and above use the overload that declares the data-sync service type.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
                startForeground(NOTIFICATION_ID, notification)
            else -> startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * stopForeground(true) leaves foreground state and removes the notification; that overload is
     * deprecated, hence the suppression.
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

        // Re-registering an existing channel id adds no second channel, so each start may repeat
        // this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "bjy_base_background_name"
            val description = "bjy_base_background"
            val channel = NotificationChannel(
                "bjy_base_background", name, NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = description
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "bjy_base_background")
        builder.setContentTitle(PackageInfoUtils.getAppName(this))
        builder.setContentIntent(null)
        builder.setSmallIcon(R.drawable.bjy_base_ic_launcher)
        builder.setWhen(System.currentTimeMillis())

        return builder.build()
    }

}
