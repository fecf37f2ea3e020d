/*
 * Stand-in for the outside library com.baijiayun.bjyutils, which no registry serves: only the
 * member the services call.
 */
package com.baijiayun.bjyutils.toast

import android.content.Context
import android.widget.Toast

object ToastCompat {

    @JvmStatic
    fun showToast(context: Context, text: CharSequence, duration: Int) {
        Toast.makeText(context, text, duration).show()
    }
}
