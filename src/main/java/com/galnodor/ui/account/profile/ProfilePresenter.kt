/*
 * The init block starts loading at construction, so the view must accept configView and
 * showUserData from then on. The loaded client is kept in one field, and every save writes to that
 * same object. With no client yet, a save is dropped. View calls made inside launch go through
 * runOnMain. A failed save reverts only the key it changed, so the shown profile stays in step
 * with the server.
 */
package com.galnodor.ui.account.profile

import android.content.Intent
import android.util.Patterns
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.login.LoginManager
import com.galnodor.core.AppCore
import com.galnodor.core.Presenter
import com.galnodor.data.ConfigManager
import com.galnodor.data.PreferenceManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.models.Client
import com.galnodor.ui.account.singup.SignUpPresenter
import com.galnodor.util.ParseKeys
import com.galnodor.utils.Formatter
import com.galnodor.utils.runOnMain
import com.mobapps.client.carvip.R
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 * The signed-in client's profile: shows it as soon as it is made, and saves the fields the screen
 * edits (phone, after its SMS check; e-mail; gender; phone visibility; photo) on the client's row.
 */
class ProfilePresenter(
    private val view: ProfileViewable,
    private val configApp: ConfigManager,
    private val dataBase: AppRoomDatabase,
    private val sessionManager: PreferenceManager
) : Presenter() {

    /** How the screen may be used: read-only without a signed-in user; gender as the config says. */
    class ConfigProfileView(private val readOnly: Boolean, private val genderEnabled: Boolean) {
        fun isReadOnly(): Boolean = readOnly
        fun isGenderEnabled(): Boolean = genderEnabled
    }

    /** What the profile shows; photo is the URL of the client's picture. */
    data class User(
        val photo: String?,
        val name: String?,
        val phone: String?,
        val email: String?,
        val phoneVisible: Boolean,
        val gender: String?
    )

    companion object {
        /** Client fields of the profile (the others are in ParseKeys). */
        const val GENDER = "genero"
        const val PHONE_VISIBLE = "telefoneVisivel"
    }

    /**
     * Null until loadUser succeeds, and again after logout.
     */
    private var client: Client? = null

    init {
        launch { loadUser() }
    }

    private suspend fun loadUser() {
        // With no Parse user, the view is set read-only and loading stops there.
        val signedIn = ParseUser.getCurrentUser() != null
        // configView always reaches the view before showUserData.
        runOnMain { view.configView(ConfigProfileView(!signedIn, configApp.isGenderEnabled())) }
        if (!signedIn) return
        try {
            val client = AppCore.loadClient()
            this.client = client
            runOnMain { view.showUserData(userOf(client)) }
        } catch (e: ParseException) {
            // The field stays null after a failed load, so later edits are not saved.
            e.printStackTrace()
            runOnMain { view.showMessage(R.string.activity_profile_load_error) }
        }
    }

    /**
     * Missing values come back null, and a missing PHONE_VISIBLE comes back false.
     */
    private fun userOf(client: Client) = User(
        client.getParseFile(ParseKeys.PHOTO)?.url,
        client.getString(ParseKeys.NAME),
        client.getString(ParseKeys.PHONE),
        client.getString(ParseKeys.EMAIL),
        client.getBoolean(PHONE_VISIBLE),
        client.getString(GENDER)
    )

    /** A field's new value (viewId: the id of its TextInputLayout on the screen). */
    fun updateField(viewId: Int, value: String) {
        // Ids not listed here do nothing.
        when (viewId) {
            // A valid phone is not saved here: the view runs the SMS check and then calls
            // updatePhone.
            R.id.txtLayoutPhone ->
                if (Formatter.isValidPhone(value)) view.requestSms(value)
                else view.showFieldError(viewId, R.string.sms_activity_dialog_confirm_number_phone_invalid)
            R.id.txtLayoutEmail ->
                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    view.showFieldError(viewId, R.string.activity_profile_email_invalid)
                } else launch {
                    try {
                        val taken = SignUpPresenter.checkAvailability(
                            mapOf("field" to "email", "input" to value, "app" to "client"))
                        // A taken address keeps its edit open, because only a successful save
                        // closes it.
                        if (taken) runOnMain { view.showFieldError(viewId, R.string.sign_up_existing_email) }
                        else save(viewId, ParseKeys.EMAIL, value)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        runOnMain { view.showMessage(R.string.activity_profile_update_error) }
                    }
                }
            // Only a value from Client.genders is saved; anything else asks the user to choose.
            R.id.txtLayoutGenders ->
                if (value in Client.genders()) launch { save(viewId, GENDER, value) }
                else view.showFieldError(viewId, R.string.activity_profile_choose_option)
            R.id.txtLayoutPhoneVisible -> {
                // The visibility comes as display text, so it is compared with the on and off
                // strings in the app's current language.
                val context = Parse.getApplicationContext()
                when (value) {
                    context.getString(R.string.activity_profile_phone_visibility_on) ->
                        launch { save(viewId, PHONE_VISIBLE, true) }
                    context.getString(R.string.activity_profile_phone_visibility_off) ->
                        launch { save(viewId, PHONE_VISIBLE, false) }
                    else -> view.showFieldError(viewId, R.string.activity_profile_choose_option)
                }
            }
        }
    }

    /** The phone the SMS check confirmed (its edit is closed already). */
    fun updatePhone(phone: String) {
        launch { save(null, ParseKeys.PHONE, phone) }
    }

    fun updatePhoto(photo: ByteArray) {
        launch {
            try {
                // The file is uploaded first, so the row points at a saved file. A failure there
                // leaves the row untouched.
                val file = ParseFile("foto.jpg", photo)
                file.save()
                save(null, ParseKeys.PHOTO, file)
            } catch (e: ParseException) {
                e.printStackTrace()
                runOnMain { view.showMessage(R.string.activity_profile_photo_error) }
            }
        }
    }

    /** Saves the value on the client's row; field: the edit to close, if one is open. */
    private suspend fun save(field: Int?, key: String, value: Any) {
        // Without a loaded client, the value is dropped without any message.
        val client = client ?: return
        try {
            client.put(key, value)
            client.save()
            runOnMain {
                field?.let { view.closeEdit(it) }
                view.showUserData(userOf(client))
                view.showMessage(R.string.activity_profile_update_success)
                LocalBroadcastManager.getInstance(Parse.getApplicationContext())
                    .sendBroadcast(Intent(ParseKeys.ACTION_USER_UPDATED)) // the home screen's menu shows the change
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            // For example, a failed e-mail save undoes the new e-mail on the local client, so the
            // next showUserData shows the stored one.
            client.revert(key)
            runOnMain { view.showMessage(R.string.activity_profile_update_error) }
        }
    }

    /** Signs out of Parse and Facebook and forgets the session and the cards; the profile empties. */
    fun logout() {
        launch {
            ParseUser.logOut()
            LoginManager.getInstance().logOut()
            sessionManager.logout()
            dataBase.cardDao().deleteAll()
            // Cleared so that later saves no longer reach the signed-out client.
            client = null
            runOnMain {
                view.configView(ConfigProfileView(true, configApp.isGenderEnabled()))
                view.showUserData(User(null, null, null, null, false, null))
                view.showMessage(R.string.activity_profile_logout_message)
            }
        }
    }
}
