/*
 * Decides at startup whether the stored Parse session can be used and sends the view to the
 * matching screen. When a user is cached, requestSessionStatus from Presenter reports a status. On
 * SUCCESS the presenter refreshes the session, joins the client notification topics, and
 * re-registers the push token once per app version. On INVALID_SESSION_TOKEN it logs out of Parse
 * and Facebook and wipes local data before routing to logout. Any other status shows an I/O error.
 * With no user it switches back to the general topic and continues. Work inside launch reaches the
 * view only through runOnMain.
 */
package com.galnodor.ui.splash

import android.util.Log
import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.mobapps.client.carvip.BuildConfig
import com.mobapps.client.carvip.R
import com.galnodor.core.AppCore
import com.galnodor.core.Presenter
import com.galnodor.data.ConfigManager
import com.galnodor.data.PreferenceManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.util.ParseKeys
import com.galnodor.utils.runOnMain
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.launch

class SplashPresenter(
    private val view: SplashViewable,
    private val configApp: ConfigManager,
    private val dataBase: AppRoomDatabase,
    private val sessionManager: PreferenceManager
) : Presenter() {

    fun init() {
        checkSession()
    }

    fun checkSession() {
        // With no cached Parse user, no status request is made, and the else branch resets topics.
        if (ParseUser.getCurrentUser() != null) {
            requestSessionStatus { status ->
                when (status) {
                    Presenter.Error.SUCCESS -> {
                        launch {
                            try {
                                AppCore.refreshSession()
                                subscribeNotificationTopics()
                                val versionClient = BuildConfig.VERSION_NAME
                                // Stored version "1.0" and build "1.1" differ, so a token is
                                // fetched. The version is saved only inside the success listener,
                                // so if the token fetch fails, the check runs again on the next
                                // start.
                                if (sessionManager.version != versionClient) {
                                    FirebaseInstanceId.getInstance().instanceId
                                        .addOnSuccessListener {
                                            val token = it.token
                                            AppCore.setToken(token)
                                            AppCore.instance.registerToken()
                                            sessionManager.version = versionClient
                                        }
                                }
                            } catch (e: ParseException) {
                                // Only a missing object ends the session. Any other ParseException
                                // is just printed, and startup carries on.
                                if (e.code == ParseException.OBJECT_NOT_FOUND) {
                                    ParseUser.logOut()
                                }
                                e.printStackTrace()
                            }
                            // This runs after the try succeeds and also after a caught
                            // ParseException, so the view always moves on.
                            runOnMain { view.refreshView() }
                        }
                    }
                    Presenter.Error.INVALID_SESSION_TOKEN -> {
                        launch {
                            ParseUser.logOut()
                            LoginManager.getInstance().logOut()
                            // The Room data, stored objects and the stored value are all cleared,
                            // so the next user starts with empty local state.
                            dataBase.getAppDao().clearAll()
                            sessionManager.clearAllObjects()
                            sessionManager.removeStoredValueH()
                            runOnMain { view.refreshLogout() }
                        }
                    }
                    else -> {
                        // Any status besides the two above ends here with an error. No logout or
                        // retry happens.
                        view.showError(
                            R.string.activity_splash_io_exception_title,
                            R.string.activity_splash_io_exception_message
                        )
                    }
                }
            }
        } else {
            unsubscribeNotificationTopics()
            view.refreshView()
        }
    }

    /**
     * Topic names are APPLICATION_ID plus a ParseKeys suffix, with "_" and the city id added for
     * the per-value topics.
     */
    private fun subscribeNotificationTopics() {
        // Leaves the general topic and joins the client topic. unsubscribeNotificationTopics does
        // the exact reverse.
        FirebaseMessaging.getInstance()
            .unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicGeneral)
        FirebaseMessaging.getInstance()
            .subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicClient)
        val cityId = sessionManager.cityId
        // The per-value topics are only joined when the city id is set.
        if (cityId != null) {
            FirebaseMessaging.getInstance()
                .subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicClient + "_" + cityId)

            FirebaseMessaging.getInstance()
                .subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicCity + "_" + cityId)
        }
    }

    /**
     * Undoes subscribeNotificationTopics for a signed-out state by rejoining the general topic and
     * leaving the client topic and both city-suffixed topics.
     */
    private fun unsubscribeNotificationTopics() {
        FirebaseMessaging.getInstance()
            .subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicGeneral)
        FirebaseMessaging.getInstance()
            .unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicClient)
        val cityId = sessionManager.cityId
        if (cityId != null) {
            Log.d(TAG, "cityId:$cityId")
            FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicClient + "_" + cityId)
            FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.topicCity + "_" + cityId)
        }
    }

    companion object {
        private const val TAG = "SplashPresenter"
    }
}
