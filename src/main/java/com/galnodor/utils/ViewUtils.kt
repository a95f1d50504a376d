package com.galnodor.utils

import android.app.Activity
import android.view.View
import com.galnodor.util.AppUtils

/** View and main-thread helpers, under the names the screens and presenters call. */
object ViewUtils {

    fun show(view: View) = view.show()

    fun hide(view: View) = view.hide()

    fun hideKeyboard(activity: Activity) = AppUtils.hideKeyboard(activity)

    suspend fun runOnMain(block: () -> Unit) = com.galnodor.utils.runOnMain(block)

    suspend fun runOnUi(block: () -> Unit) = com.galnodor.utils.runOnMain(block)

    suspend fun runOnMainThread(block: () -> Unit) = com.galnodor.utils.runOnMain(block)
}
