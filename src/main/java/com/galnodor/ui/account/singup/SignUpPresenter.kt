package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R
import com.galnodor.models.Client
import com.galnodor.ui.account.singin.SignInPresenter
import com.galnodor.utils.Mask
import com.galnodor.util.ParseKeys
import com.galnodor.utils.runOnMain
import com.parse.ParseObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date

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
    private lateinit var view: View
    private val clientMap: MutableMap<String, Any> = mutableMapOf()
    private lateinit var progress: Progress

    /**
     * Checks run in order phone, CPF, email, referrer. Each failure shows a field error and ends
     * the coroutine with return@launch, so clientMap may keep entries added by earlier steps.
     */
    private fun CoroutineScope.sendRegister(form: RegisterForm) {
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
                            "input" to Mask.clean(form.cpf()),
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
                        clientMap[ParseKeys.CPF] = Mask.clean(form.cpf())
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
    private fun CoroutineScope.setPhotoProfile(photo: ByteArray?) {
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
        fun checkAvailability(fields: Map<String, String?>): Boolean {
            return TODO()
        }
    }

    private var client: Client? = null

    private suspend fun restoreViewState(client: Client) {
        TODO()
    }

    private suspend fun loadClient(): Client? {
        return TODO()
    }

    private fun saveClientLocally() {
        TODO()
    }

    private fun isEmailRegistered(): Boolean {
        return TODO()
    }

    private fun storePhone(phone: String) {
        TODO()
    }

    private fun storePassword(password: String) {
        TODO()
    }

    private fun birthDate(): Date? {
        return TODO()
    }

    private fun stateId(): String? {
        return TODO()
    }

    private suspend fun register() {
        TODO()
    }

}
