/*
 * Handles password recovery over SMS. checkSmsState picks the SMS or web view path, and smsValid
 * stores the verified phone and code. setNewPassword then checks the new password and calls the
 * "resetPasswordBySms" cloud function, and login signs in with the returned string. loginClient
 * and updateLocalData load the client, refresh preferences and cached cards, and start the app.
 * smsValid must run before setNewPassword, and all network work runs inside launch coroutines
 * while view calls go through runOnMain.
 */
package com.galnodor.ui.passwordrecovery

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.mobapps.client.carvip.BuildConfig
import com.mobapps.client.carvip.R
import com.galnodor.utils.Formatter
import com.galnodor.util.ParseKeys
import com.galnodor.utils.runOnMain
import com.galnodor.core.AppCore
import com.galnodor.core.Analytics
import com.galnodor.core.Presenter
import com.galnodor.data.ConfigManager
import com.galnodor.data.PreferenceManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.launch
import org.json.JSONException

class ForgotPasswordPresenter(
    private val view: ForgotPasswordViewable,
    private val configApp: ConfigManager,
    private val dataBase: AppRoomDatabase,
    private val sessionManager: PreferenceManager
) : Presenter() {

    /**
     * Set only by smsValid; while null, setNewPassword skips the cloud call and goes straight to
     * the reset error dialog.
     */
    private var phone: String? = null
    /**
     * Stays zero until smsValid runs, and is sent to the cloud function unchanged.
     */
    private var code: Int = 0

    companion object {
        const val TAG: String = "ForgotPasswordPresenter"

        const val ERROR_PASSWORD = "ERROR_PASSWORD"
        const val ERROR_PASSWORD_CONFIRM = "ERROR_PASSWORD_CONFIRM"
    }

    init {
        // Logged once each time a presenter is constructed.
        Analytics.AnalyticsTracker.logEvent("forgot_password", mapOf("Status" to "started"))
    }

    /**
     * The config flag picks the path: SMS verification when enabled, the web view otherwise.
     */
    fun checkSmsState() {
        Log.d(TAG, "checkSmsState: SMS:${configApp.isSmsEnabled()}")
        if (configApp.isSmsEnabled()) {
            Analytics.AnalyticsTracker.logEvent("sms_request", mapOf("View" to "forgot_password"))
            view.requestSms()
        } else {
            view.showWebView()
        }
    }

    fun smsValid(phone: String, code: Int) {
        this.phone = phone
        this.code = code
        view.showPasswordContainer()
    }

    /**
     * When validation fails, only the first matching error shows. For example "abc"/"abc" is under
     * six characters and marks the password field, while "abcdef"/"abcdeg" marks the confirmation
     * field.
     */
    fun setNewPassword(password1: String, password2: String) {
        if (!Formatter.arePasswordsValid(password1, password2)) {
            if (password1.isBlank() || password1.length < 6) {
                view.showFieldError(ERROR_PASSWORD, R.string.activity_password_recovery_low_password_message)
            } else if (password1 != password2 || password2.isBlank()) {
                view.showFieldError(ERROR_PASSWORD_CONFIRM, R.string.activity_password_recovery_password_not_match_message)
            }
            return
        }

        // A null phone, a thrown exception or a null or blank session all fall through to the
        // alert dialog; only a usable session returns early and skips it.
        launch {
            phone?.let {
                try {
                    // The cloud function may return null or an empty session
                    val session = ParseCloud.callFunction<String>(
                        "resetPasswordBySms",
                        mapOf("user" to it, "password" to password1, "code" to code)
                    )
                    if (!session.isNullOrBlank()) {
                        // The returned session string is used as the login username, together with
                        // the new password.
                        login(session, password1)
                        return@launch
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            runOnMain {
                view.showDialogAlert(R.string.remember_passaword_ops, R.string.activity_password_recovery_password_reset_error)
            }
        }
    }

    /**
     * A blank username or password shows the connection error without any network call. A
     * ParseException during sign-in shows the same error and logs out the current user.
     */
    fun login(username: String?, password: String?) {
        launch {
            runOnMain { view.showLoading() }
            if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                try {
                    ParseUser.logIn(username, password)
                    // Reached only after logIn returns without throwing.
                    loginClient()
                } catch (e: ParseException) {
                    runOnMain { view.showErrorMessage(R.string.activity_password_recovery_connection_error_message) }
                    e.printStackTrace()
                    ParseUser.logOut()
                }
            } else {
                runOnMain { view.showErrorMessage(R.string.activity_password_recovery_connection_error_message) }
            }
        }
    }

    /**
     * Only ParseException is caught here. Token registration runs in a listener and is not
     * awaited, so it may finish after updateLocalData has started the app.
     */
    private suspend fun loginClient() {
        try {
            AppCore.loadClient()
            val instanceId = FirebaseInstanceId.getInstance()
            instanceId.instanceId
                .addOnSuccessListener(InstanceIdSuccessListener())

            val client = AppCore.instance
            updateLocalData(client)

        } catch (e: ParseException) {
            runOnMain { view.showErrorMessage(R.string.activity_password_recovery_connection_error_message) }
        }
    }

    /**
     * The CPF is stored only when it is non-empty, and the plant id only when the pointer exists.
     * The "user" pointer must be present, because the non-null assertion throws otherwise.
     */
    private suspend fun updateLocalData(client: ParseObject) {
        sessionManager.setClientId(client.objectId)
        val cpfClient = client.getString(ParseKeys.CLIENT_CPF)
        if (cpfClient != null && !cpfClient.isEmpty()) {
            configApp.setClientCpf(cpfClient)
            sessionManager.setHasCpf(true)
        }

        val plantObject = client.getParseObject(ParseKeys.CLIENT_PLANT)
        if (plantObject != null) sessionManager.setPlantId(plantObject.objectId)

        configApp.fetchIntegrations()

        val userObject = client.getParseObject("user")!!
        sessionManager.setUserId(userObject.objectId)
        client.pinInBackground()

        //CLEAR OLD CREDITCARD LIST AND SET AGAIN
        dataBase.cardDao().deleteAll()

        // Cached cards were cleared just above, so only this client's cards remain. Each array
        // entry is read as a JSON string and mapped to Card, and an entry whose getString throws
        // JSONException is skipped while the rest are still inserted.
        val gson = Gson()
        val creditCards = client.getJSONArray(ParseKeys.CLIENT_CARDS)
        if (creditCards != null) {
            for (i in 0 until creditCards.length()) {
                try {
                    val cardJson = creditCards.getString(i)
                    val card = gson.fromJson<Card>(cardJson, Card::class.java)
                    dataBase.cardDao().insert(card)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // Reached after every card entry has been processed.
        Analytics.AnalyticsTracker.logEvent("login", mapOf("View" to "forgot_password", "status" to "Success"))
        runOnMain { view.startApp() }
    }

    /**
     * Only the exact string "true" switches the view; null or any other value does nothing.
     */
    fun setSecondPart(isSecond: String?) {
        if (isSecond != null && isSecond == "true") {
            launch {
                runOnMain { view.setSecondPart() }
            }
        }
    }

    /**
     * Saves the new push token, registers it on the loaded client and records the app version name
     * in preferences.
     */
    private inner class InstanceIdSuccessListener : OnSuccessListener<InstanceIdResult> {
        override fun onSuccess(instanceIdResult: InstanceIdResult) {
            val mToken = instanceIdResult.token
            AppCore.setToken(mToken)
            AppCore.instance.registerToken()
            sessionManager.setVersion(BuildConfig.VERSION_NAME)
        }
    }
}
