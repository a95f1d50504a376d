package com.galnodor.ui.account.singin

import android.app.Activity
import com.galnodor.core.AppCore
import com.galnodor.utils.runOnMain
import com.google.firebase.iid.FirebaseInstanceId
import com.mobapps.client.carvip.R
import com.parse.LogInCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                loginWithFacebookBlock.FacebookLoginCallback(scope)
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
    }

    /**
     * After the Facebook login: a user signed in goes on as the other logins do; none (the login
     * was cancelled or refused) is told on the screen.
     */
    suspend fun handleFacebookLogin() {
        val facebook = LoginWithFacebookBlock()
        if (ParseUser.getCurrentUser() == null) {
            runOnMain(facebook.FacebookLoginErrorAction())
            runOnMain(facebook.FacebookLoginDismissAction())
            return
        }
        loginClient()
    }

    /**
     * Signs in with the user name the phone lookup gave (PhoneValidation.input) and the password;
     * the caller's scope bounds the login.
     */
    fun login(scope: CoroutineScope, input: String, password: String) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ParseUser.logIn(input, password) }
            } catch (e: ParseException) {
                runOnMain {
                    view.showErrorMessage(
                        if (e.code == ParseException.OBJECT_NOT_FOUND) R.string.fragment_sign_in_invalid_password
                        else R.string.fragment_sign_connection_error_message
                    )
                }
                return@launch
            }
            loginClient()
        }
    }

    /**
     * Loads the signed-in user's client and registers this device's push token on it; a user
     * without a client (or no answer from the server) is logged out again.
     */
    private suspend fun loginClient() {
        try {
            withContext(Dispatchers.IO) { AppCore.loadClient() }
        } catch (e: ParseException) {
            e.printStackTrace()
            logOut()
            runOnMain(ConnectionErrorAction())
            return
        }
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
            AppCore.setToken(it.token)
            AppCore.instance.registerToken()
        }
        runOnMain { view.onLoginSuccess() }
    }

    fun logOut() {
        // GlobalScope is tied to no screen, so the logout keeps running after the caller is gone
        // and cannot be awaited or cancelled.
        GlobalScope.launch {
            ParseUser.logOut()
        }
    }

    companion object {
        /**
         * The account that holds the phone, from the server (blocks). No account holds it:
         * ParseException SCRIPT_ERROR (141).
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun validatePhone(phone: String): PhoneValidation {
            val account = ParseCloud.callFunction<Map<String, Any?>>("validatePhone", mapOf("phone" to phone))
            return PhoneValidation(account["input"] as String?, account["isDriver"] == true, account["account"] as String?)
        }
    }
}
