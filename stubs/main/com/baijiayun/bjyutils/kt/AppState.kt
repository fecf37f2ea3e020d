/*
 * Stand-in for the outside library com.baijiayun.bjyutils, which no registry serves: only the
 * function the services call.
 */
package com.baijiayun.bjyutils.kt

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Process

/** True when this process runs with foreground importance. */
fun isAppForeground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.runningAppProcesses.orEmpty().any {
        it.pid == Process.myPid() && it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
