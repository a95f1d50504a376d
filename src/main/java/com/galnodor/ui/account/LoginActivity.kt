package com.galnodor.ui.account

import android.content.Context
import android.content.Intent
import com.galnodor.ui.BaseActivity

/** The sign-in and sign-up screen. */
class LoginActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context): Intent = newIntent(context)
    }
}
