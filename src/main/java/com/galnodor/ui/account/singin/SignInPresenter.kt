package com.galnodor.ui.account.singin

import android.app.Activity
import com.mobapps.client.carvip.R
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignInPresenter(private val view: SignInContract.View) {

    /**
     * The caller's scope bounds the login; the activity hosts the Facebook login screen.
     */
    fun loginWithFacebook(scope: CoroutineScope, activity: Activity) {
        scope.launch {
            val loginWithFacebookBlock = LoginWithFacebookBlock()
            // An empty list requests no explicit read permissions.
            ParseFacebookUtils.logInWithReadPermissionsInBackground(
                activity,
                mutableListOf(),
                com.galnodor.ui.account.singin.FacebookLoginCallback(this)
            )
        }
    }

    /**
     * Inner so that it can reach the presenter's view; its function type lets it be passed as a
     * plain no-argument callback.
     */
    private inner class ConnectionErrorAction : () -> Unit {

        override fun invoke() {
            showConnectionError()
        }

        private fun showConnectionError() {
            view.showErrorMessage(R.string.fragment_sign_connection_error_message)
        }

    }

    private inner class LoginWithFacebookBlock {
        // Ignores the login result and continues in the enclosing coroutine scope
        inner class FacebookLoginCallback(val scope: CoroutineScope) : LogInCallback {
            override fun done(user: ParseUser?, e: ParseException?) {
                // A suspend function cannot be called directly from done(), so it is launched in
                // the captured scope. If that scope is already cancelled, the body never runs.
                scope.launch {
                    handleFacebookLogin()
                }
            }
        }

        inner class FacebookLoginErrorAction : () -> Unit {
            override fun invoke() {
                showFacebookLoginError()
            }

            private fun showFacebookLoginError() {
                view.showErrorMessage(R.string.fragment_sign_in_error_facebook_login)
            }

        }

        inner class FacebookLoginDismissAction : () -> Unit {
            override fun invoke() {
                hideLoading()
            }

            private fun hideLoading() {
                view.hideLoading()
            }
        }

        inner class FacebookLoginHideAction : () -> Unit {
            override fun invoke() {
                hideLoading()
            }

            private fun hideLoading() {
                view.hideLoading()
            }

        }

        inner class FacebookLoginErrorMessageAction : () -> Unit {
            override fun invoke() {
                showFacebookLoginError()
            }

            private fun showFacebookLoginError() {
                view.showErrorMessage(R.string.fragment_sign_in_error_facebook_login)
            }

        }
    }

    suspend fun handleFacebookLogin() {
    }

    fun logOut() {
        // GlobalScope is tied to no screen, so the logout keeps running after the caller is gone
        // and cannot be awaited or cancelled.
        GlobalScope.launch {
            ParseUser.logOut()
        }
    }
}
