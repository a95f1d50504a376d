package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R
import com.galnodor.core.AppCore
import com.galnodor.data.PreferenceManager
import com.galnodor.models.Client
import com.galnodor.ui.account.singin.SignInPresenter
import com.galnodor.utils.Mask
import com.galnodor.util.ParseKeys
import com.galnodor.utils.runOnMain
import com.google.firebase.iid.FirebaseInstanceId
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.jvm.internal.Ref

class SignUpPresenter {

    interface Config {
        fun requiresCpf(): Boolean
        fun requiresReferrer(): Boolean
        fun requiresPhoto(): Boolean
    }

    interface View {
        fun showFieldError(field: String, messageRes: Int)
        fun showError(messageRes: Int)
        fun hideProgress()
        fun showError(field: String, messageRes: Int)
        fun showStates(states: List<ParseObject>)
        fun showCities(cities: List<String?>)

        /** A city is picked: the form of the client's own data comes next. */
        fun showClient(stateId: String?)

        /** The picks of a sign-up saved on this device: the city's id, its state's and its own name. */
        fun restoreState(stateId: String?, state: String, city: String)

        /** The client is registered and signed in. */
        fun onLoginSuccess()
    }

    interface Progress {
        fun setLoading(loading: Boolean)
    }

    interface RegisterForm {
        fun name(): String
        fun email(): String
        fun password(): String
        fun phone(): String
        fun cpf(): String
        fun referrer(): String
    }

    private lateinit var config: Config
    internal lateinit var view: View
    private val clientMap: MutableMap<String, Any> = mutableMapOf()
    private lateinit var progress: Progress

    /**
     * Checks run in order phone, CPF, email, referrer. Each failure shows a field error and ends
     * the coroutine with return@launch, so clientMap may keep entries added by earlier steps.
     */
    internal fun CoroutineScope.sendRegister(form: RegisterForm) {
        launch {
            try {
                // A failed phone lookup is only logged; the registration goes on.
                try {
                    val phoneValidation =
                        SignInPresenter.validatePhone(form.phone())
                    // A non-empty input means the phone already belongs to an account. The message
                    // says whether that account is a driver or a client.
                    if (!phoneValidation.input().isNullOrEmpty()) {
                        runOnMain {
                            val msgRes = when {
                                phoneValidation.isDriver() -> {
                                    R.string.fragment_sign_up_phone_invalid_has_register_driver
                                }
                                else -> {
                                    R.string.fragment_sign_up_phone_invalid_has_register_client
                                }
                            }
                            view.showFieldError("ERROR_PHONE", msgRes)
                        }
                        return@launch
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (config.requiresCpf()) {
                    val cpfExists = checkAvailability(
                        mapOf(
                            "field" to "cpf",
                            "input" to Mask.unmask(form.cpf()),
                            "app" to "client"
                        )
                    )
                    if (cpfExists) {
                        runOnMain {
                            view.showFieldError(
                                "ERROR_CPF",
                                R.string.fragment_sign_up_existing_cpf
                            )
                        }
                        return@launch
                    } else {
                        // The cleaned CPF is stored, the same value that was just checked.
                        clientMap[ParseKeys.CPF] = Mask.unmask(form.cpf())
                        progress.setLoading(true)
                    }
                }

                val emailFields = mapOf(
                    "field" to "email",
                    "input" to form.email(),
                    "app" to "client"
                )

                // When isEmailRegistered() is true, the email check is skipped and neither email
                // nor name is put in clientMap.
                if (!isEmailRegistered()) {
                    val emailExists = checkAvailability(emailFields)
                    if (emailExists) {
                        runOnMain {
                            view.showFieldError("ERROR_EMAIL", R.string.sign_up_existing_email)
                        }
                        return@launch
                    }
                    clientMap[ParseKeys.EMAIL] = form.email()
                    clientMap[ParseKeys.NAME] = form.name()
                }

                // The referrer is optional, so a blank value skips the lookup. Here a true result
                // means the referrer is accepted, while for CPF and email a true result means the
                // value is taken.
                if (config.requiresReferrer() && !form.referrer().isBlank()) {
                    val referrerValid = checkAvailability(
                        mapOf(
                            "field" to "referrer",
                            "input" to form.referrer(),
                            "app" to "client"
                        )
                    )
                    if (!referrerValid) {
                        runOnMain {
                            view.showFieldError(
                                "ERROR_REFERRER",
                                R.string.referrer_invalid_message
                            )
                        }
                        return@launch
                    }
                }

                storePhone(form.phone())
                storePassword(form.password())

                // This builds a pointer from the object id alone, with no fetch.
                val central = ParseObject.createWithoutData(
                    "Central",
                    "UPEhDVcafD"
                )
                clientMap[ParseKeys.CENTRAL] = central
                clientMap[ParseKeys.PHONE] = form.phone()

                birthDate()?.let {
                    clientMap["birthDate"] = it
                }

                clientMap["PASSWORD_KEY"] = form.password()

                stateId()?.let {
                    clientMap["STATE_KEY_ID"] = it
                }
                // The client is saved before the photo check so setPhotoProfile can reload it
                // through loadClient and go on from here.
                saveClientLocally()

                // With a required photo still absent, the flow stops after hiding progress.
                // setPhotoProfile later adds the photo and calls register.
                if (config.requiresPhoto() && !clientMap.containsKey("PHOTO_KEY")) {
                    runOnMain { view.hideProgress() }
                    return@launch
                }

                register()

            } catch (e: Exception) {
                runOnMain { view.showError(R.string.sign_up_register_error_message) }
                e.printStackTrace()
            }
        }
    }

    /**
     * If no client was saved locally, nothing happens and no message is shown. A null photo shows
     * an error and nothing is registered.
     */
    internal fun CoroutineScope.setPhotoProfile(photo: ByteArray?) {
        launch {
            val savedClient = loadClient()
            if (savedClient != null) {
                client = savedClient
                if (photo != null) {
                    clientMap["PHOTO_KEY"] = photo
                    saveClientLocally()
                    register()
                } else {
                    runOnMain { view.showError(R.string.fragment_sign_up_photo_error) }
                }
            }
        }
    }

    companion object {
        /** The label under which the sign-up in progress is kept on this device. */
        private const val SIGN_UP_PIN = "SIGN_UP"

        /**
         * Asks the server about a value of the form (blocks): for "cpf" and "email", whether a
         * client already has it; for "referrer", whether it names a client.
         */
        @Throws(ParseException::class)
        fun checkAvailability(fields: Map<String, String?>): Boolean {
            return ParseCloud.callFunction<Boolean>("checkAvailability", fields)
        }
    }

    /** The city picked on the form: its id is the client's region (the "STATE_KEY_ID"). */
    class SelectedState(val stateId: String?)

    /** The sign-up in progress, kept on this device until it is registered. */
    internal lateinit var client: Client

    var password: String? = null
    var phoneUser: String? = null
    internal var stateKeyId: String? = null
    internal val selectedState: SelectedState
        get() = SelectedState(stateKeyId)

    /** The session store, where the app's version goes once the push token is registered. */
    internal lateinit var sessionManager: PreferenceManager

    private lateinit var scope: CoroutineScope
    private var cities: List<ParseObject> = emptyList()

    /** The account a failed registration made, undone by handleFailedRegister. */
    private var newUser: ParseUser? = null

    /**
     * Binds the screen, then loads the states in the scope (which must not be the main thread's:
     * the flows make blocking Parse calls), and restores a sign-up saved on this device.
     */
    fun start(scope: CoroutineScope, view: View, config: Config, progress: Progress, sessionManager: PreferenceManager) {
        this.scope = scope
        this.view = view
        this.config = config
        this.progress = progress
        this.sessionManager = sessionManager
        scope.launch(block = SignUpLaunchCoroutine(this))
    }

    /** The active states by name; then the sign-up saved on this device, if any, comes back. */
    internal suspend fun requestAllStates() {
        try {
            val states = ParseQuery.getQuery<ParseObject>("Estado")
                .whereEqualTo("status", true)
                .orderByAscending("nome")
                .find()
            if (states.isEmpty()) {
                runOnMain(NoStatesAction(this))
                return
            }
            runOnMain(ShowStatesAction(this, states))
            loadClient()?.let {
                client = it
                restoreViewState(it)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            runOnMain { view.showError("ERROR_STATES", R.string.fragment_sign_connection_error_message) }
        }
    }

    /** A state is picked: its cities come, and the city picked before no longer holds. */
    fun selectState(state: ParseObject) {
        stateKeyId = null
        scope.launch(block = RequestCitiesByStateCoroutine(state, this))
    }

    internal fun saveCities(cities: List<ParseObject>) {
        this.cities = cities
    }

    /** The city at this position of the list last shown is picked (main thread). */
    fun selectCity(position: Int) {
        stateKeyId = cities[position].objectId
        ShowClientAction(this).invoke()
    }

    /** Undoes the account the failed registration made, so that the form can be sent again. */
    internal fun handleFailedRegister() {
        newUser?.deleteInBackground { ParseUser.logOutInBackground() }
        newUser = null
    }

    /** Shows the names of the saved sign-up's city and of its state. */
    private suspend fun restoreViewState(client: Client) {
        val stateRef = Ref.ObjectRef<String>().apply { element = "" }
        val cityRef = Ref.ObjectRef<String>().apply { element = "" }
        client.stateId?.let {
            try {
                val city = ParseQuery.getQuery<ParseObject>("Cidade").include("estado").get(it)
                stateRef.element = city.getParseObject("estado")?.getString("nome") ?: ""
                cityRef.element = city.getString("nome") ?: ""
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        runOnMain(RestoreViewStateAction(client, stateRef, cityRef, this))
    }

    /** The sign-up saved on this device, or null. */
    private suspend fun loadClient(): Client? {
        return try {
            ParseQuery.getQuery(Client::class.java).fromPin(SIGN_UP_PIN).first
        } catch (e: ParseException) {
            null
        }
    }

    /** Puts what the form gave on the client and keeps it on this device. */
    internal fun saveClientLocally() {
        if (!::client.isInitialized) client = Client()
        clientMap.forEach { (key, value) -> client.put(key, value) }
        client.pinInBackground(SIGN_UP_PIN)
    }

    /** A signed-in account (a Facebook one) has its name and e-mail already. */
    private fun isEmailRegistered(): Boolean {
        return !ParseUser.getCurrentUser()?.email.isNullOrEmpty()
    }

    private fun storePhone(phone: String) {
        phoneUser = phone
    }

    private fun storePassword(password: String) {
        this.password = password
    }

    /** The birth date a signed-in (Facebook) account brings. */
    private fun birthDate(): Date? {
        return ParseUser.getCurrentUser()?.getDate("birthDate")
    }

    private fun stateId(): String? {
        return stateKeyId
    }

    /**
     * Makes the account (user name: the phone) and saves the client with its photo and city,
     * then signs in as the other logins do. The values kept only on this device ("PHOTO_KEY",
     * "PASSWORD_KEY", "STATE_KEY_ID") leave the client first; RegisterErrorAction puts them back.
     */
    private suspend fun register() {
        try {
            password = client.getString("PASSWORD_KEY") ?: password
            stateKeyId = client.getString("STATE_KEY_ID") ?: stateKeyId
            val photo = client.get("PHOTO_KEY") as ByteArray?
            client.remove("PHOTO_KEY")
            client.remove("PASSWORD_KEY")
            client.remove("STATE_KEY_ID")
            stateKeyId?.let { client.put(ParseKeys.CLIENT_PLANT, ParseObject.createWithoutData("Cidade", it)) }

            var user = ParseUser.getCurrentUser()
            if (user != null) {
                user.setPassword(password)
                user.save()
            } else {
                user = ParseUser()
                user.username = client.getString(ParseKeys.PHONE)
                user.setPassword(password)
                user.signUp()
                newUser = user
            }
            // files go up for signed-in users only
            photo?.let { client.put(ParseKeys.PHOTO, ParseFile("foto.jpg", it).apply { save() }) }
            client.put("user", user)
            client.save()
            newUser = null
            client.unpin(SIGN_UP_PIN)

            AppCore.loadClient()
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(InstanceIdSuccessListener(this))
            runOnMain { view.onLoginSuccess() }
        } catch (e: ParseException) {
            e.printStackTrace()
            runOnMain(RegisterErrorAction(this, e))
        }
    }

}
