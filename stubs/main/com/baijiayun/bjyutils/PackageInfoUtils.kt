/*
 * Stand-in for the outside library com.baijiayun.bjyutils, which no registry serves: only the
 * member the services call.
 */
package com.baijiayun.bjyutils

import android.content.Context

object PackageInfoUtils {

    /** The app's label from its manifest. */
    @JvmStatic
    fun getAppName(context: Context): String {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
