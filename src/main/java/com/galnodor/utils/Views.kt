package com.galnodor.utils

import android.view.View

/** [View.show] called as a plain function. */
fun show(view: View) = view.show()

/** [View.hide] called as a plain function. */
fun hide(view: View) = view.hide()
