/*
 * Checks that BackgroundService and ScreenShareService each post a notification on their own id
 * and channel, with the app name as title and a fixed icon, and that the notification is removed
 * once the service is destroyed. It also checks that the background service posts nothing and
 * returns START_NOT_STICKY when the process is not foreground. assertForeground holds the
 * notification and service-type checks that both services share.
 */
package com.baijiayun.livebase.utils

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Process
import androidx.core.app.NotificationCompat
import com.baijiayun.livebase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this shadow and its notification list belong
     * to one test only.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun assertForeground(
        service: Service, id: Int, channel: String, type: Int
    ) {
        val notification = notifications.getNotification(id)
        assertEquals(channel, notification.channelId)
        assertEquals("Live Base", NotificationCompat.getContentTitle(notification))
        assertEquals(R.drawable.bjy_base_ic_launcher, notification.smallIcon.resId)
        // This compares the whole bit mask, so a missing or extra type flag both fail.
        assertEquals(type, service.foregroundServiceType)
    }

    @Test
    fun backgroundServiceInForegroundAppPostsNotificationUntilDestroyed() {
        // No process list is set here, so the test depends on Robolectric's default list passing
        // isAppForeground, which needs this pid at foreground importance.
        val controller = Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 1)
        assertForeground(
            controller.get(), 101, "bjy_base_background", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        controller.destroy()
        assertNull(notifications.getNotification(101))
    }

    @Test
    fun backgroundServiceInBackgroundAppPostsNothing() {
        val process = RunningAppProcessInfo("app", Process.myPid(), null)
        // Any importance other than IMPORTANCE_FOREGROUND makes the isAppForeground stub return
        // false for this pid.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        // onStartCommand is called directly, with a null intent, instead of going through the
        // controller.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        // A size of 0 rules out a notification under any id, not only 101.
        assertEquals(0, notifications.size())
    }

    @Test
    fun screenShareServicePostsNotificationUntilDestroyed() {
        val controller = Robolectric.buildService(ScreenShareService::class.java).create().startCommand(0, 1)
        assertForeground(
            controller.get(), 102, "bjy_base_screen_share",
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        controller.destroy()
        assertNull(notifications.getNotification(102))
    }
}
