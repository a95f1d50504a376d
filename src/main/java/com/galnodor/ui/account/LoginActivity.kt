/*
 * A ViewFlipper holds three steps, indexed by the STEP constants: phone, password and sign-up.
 * checkPhone decides which step comes next, and back always returns to the phone step.
 * SignUpPresenter is started with this activity acting as its view, config, progress and form, and
 * it answers through showStates, showCities, showClient and restoreState. Registration finishes
 * through activity results: after the SMS check comes sendRegister, and when the config wants a
 * photo, the photo's bytes go to setPhotoProfile. The states and cities fields mirror the
 * dropdowns, so the text watchers can map typed text back to a state row or a city position.
 */
package com.galnodor.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ViewFlipper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.galnodor.ui.BaseActivity
import com.galnodor.ui.account.photo.PhotoActivity
import com.galnodor.ui.account.singin.SignInContract
import com.galnodor.ui.account.singin.SignInPresenter
import com.galnodor.ui.account.singup.SignUpPresenter
import com.galnodor.ui.account.sms.SmsActivity
import com.galnodor.ui.account.sms.SmsPresenter
import com.galnodor.ui.passwordrecovery.ForgotPasswordActivity
import com.galnodor.util.CpfValidator
import com.galnodor.util.validation.ValidationError
import com.galnodor.utils.Formatter
import com.galnodor.utils.Mask
import com.galnodor.utils.hide
import com.galnodor.utils.show
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.carvip.R
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.facebook.ParseFacebookUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sign-in and sign-up screen. The phone comes first: the lookup tells a registered phone
 * (then its password, or the way to recover it) from a new one (then the sign-up form: state and
 * city, the client's data, an SMS check of the phone and, when the config asks, a photo).
 * Facebook signs in from the first step too. Signed in, the app starts again from its launcher
 * screen as that user.
 */
class LoginActivity : BaseActivity(), SignInContract.View, SignUpPresenter.View, SignUpPresenter.Config,
    SignUpPresenter.Progress, SignUpPresenter.RegisterForm {

    /**
     * Built at construction with this activity as its view. Its callbacks land on
     * showErrorMessage, hideLoading and onLoginSuccess.
     */
    private val signInPresenter = SignInPresenter(this)
    /**
     * Receives its scope, views and session only through start in onCreate.
     */
    private val signUpPresenter = SignUpPresenter()

    /** Where the sign-up's blocking Parse calls run, for as long as the screen lives. */
    private val ioScope by lazy { CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO) }

    /**
     * The state rows behind the state dropdown, kept so typed text can be matched back to a row by
     * its nome field.
     */
    private var states: List<ParseObject> = emptyList()
    /**
     * Parallel to the city dropdown's entries: the index of a typed name is the position passed to
     * selectCity.
     */
    private var cities: List<String?> = emptyList()

    /** The city of a restored sign-up, picked once its state's cities are shown. */
    private var pendingCity: String? = null

    /** The user name of the account that holds the typed phone. */
    private var input: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before every findViewById below; it also fills BaseActivity's toolbar field.
        setContentLayout(R.layout.activity_login)
        setTitle(R.string.login_title)
        // Facebook login is prepared before its button can be tapped. onActivityResult hands
        // Facebook's results back to it.
        ParseFacebookUtils.initialize(this)
        hideLoading()
        initListeners()
        signUpPresenter.start(ioScope, this, this, this, mobAppsApplication.dataManager)
    }

    private fun initListeners() {
        findViewById<View>(R.id.loginPhoneButton).setOnClickListener { checkPhone() }
        findViewById<View>(R.id.loginFacebookButton).setOnClickListener {
            showLoading()
            signInPresenter.loginWithFacebook(lifecycleScope, this)
        }
        findViewById<View>(R.id.loginPasswordButton).setOnClickListener {
            showLoading()
            // Signs in with the user name found by the phone lookup, not the phone itself. It
            // sends an empty string if no lookup has found an account.
            signInPresenter.login(lifecycleScope, input ?: "", text(R.id.loginPasswordInput))
        }
        findViewById<View>(R.id.loginForgotPasswordButton).setOnClickListener {
            // Passes the unmasked phone from the first step, whether or not it passed validation.
            startActivity(Intent(this, ForgotPasswordActivity::class.java).putExtra("PHONE_ARG", phone(R.id.loginPhoneInput)))
        }
        // Only an exact match with a state's nome acts, so partial typing does nothing. A match
        // clears the city before the presenter loads that state's cities.
        findViewById<AutoCompleteTextView>(R.id.signUpStateInput).addTextChangedListener(afterChange { name ->
            states.firstOrNull { it.getString("nome") == name }?.let {
                findViewById<TextInputLayout>(R.id.signUpStateLayout).error = null
                // With filter false, setText fills the field without opening the dropdown. The
                // empty text is ignored by the city watcher unless a city entry is itself empty.
                findViewById<AutoCompleteTextView>(R.id.signUpCityInput).setText("", false)
                signUpPresenter.selectState(it)
            }
        })
        findViewById<AutoCompleteTextView>(R.id.signUpCityInput).addTextChangedListener(afterChange { name ->
            val position = cities.indexOf(name)
            if (position >= 0) signUpPresenter.selectCity(position)
        })
        // Nothing goes to the server unless every local check passes; the SMS dialog comes next.
        findViewById<View>(R.id.signUpButton).setOnClickListener { if (checkFields()) requestSms() }
    }

    /** The phone lookup: a registered phone asks for its password, a new one for the sign-up. */
    private fun checkPhone() {
        val phone = phone(R.id.loginPhoneInput)
        val layout = findViewById<TextInputLayout>(R.id.loginPhoneLayout)
        if (!Formatter.isValidPhone(phone)) {
            layout.error = getString(R.string.sms_activity_dialog_confirm_number_phone_invalid)
            return
        }
        layout.error = null
        showLoading()
        lifecycleScope.launch {
            // A SCRIPT_ERROR from the lookup is read as an unknown phone, giving a null account.
            // Any other Parse error counts as a connection failure.
            val account = try {
                withContext(Dispatchers.IO) { SignInPresenter.validatePhone(phone) }
            } catch (e: ParseException) {
                if (e.code != ParseException.SCRIPT_ERROR) {
                    // The early return skips the hideLoading below, but showErrorMessage calls
                    // showError, which hides the loading view.
                    showErrorMessage(R.string.fragment_sign_connection_error_message)
                    return@launch
                }
                null
            }
            hideLoading()
            when {
                account == null -> {
                    // Copies the looked-up phone into the sign-up form, so the user does not type
                    // it twice.
                    findViewById<EditText>(R.id.signUpPhoneInput).setText(phone)
                    showStep(STEP_SIGN_UP)
                }
                // A driver's phone stays on the first step with an error; only clients go on to
                // the password step.
                account.isDriver() -> layout.error = getString(R.string.fragment_sign_up_phone_invalid_has_register_driver)
                else -> {
                    input = account.input()
                    showStep(STEP_PASSWORD)
                }
            }
        }
    }

    /** The form's own checks, before the server's: one message per kind of error. */
    private fun checkFields(): Boolean {
        // Each pair ties a field's layout to its error or null, so one pass sets or clears every
        // message.
        val checks = listOf(
            R.id.signUpNameLayout to if (name().isBlank()) ValidationError.SIZE_ERROR else null,
            R.id.signUpEmailLayout to if (!Patterns.EMAIL_ADDRESS.matcher(email()).matches()) ValidationError.INVALID_FORMAT else null,
            R.id.signUpPhoneLayout to if (!Formatter.isValidPhone(phone())) ValidationError.INVALID_FORMAT else null,
            R.id.signUpPasswordLayout to if (password().length < MIN_PASSWORD_LENGTH) ValidationError.SIZE_ERROR else null,
            R.id.signUpCpfLayout to if (requiresCpf() && !CpfValidator.isValid(cpf())) ValidationError.INVALID_FORMAT else null
        )
        for ((layout, error) in checks) {
            // Setting null clears an old error, so a corrected field loses its message on the next
            // try.
            findViewById<TextInputLayout>(layout).error = when (error) {
                ValidationError.SIZE_ERROR -> getString(R.string.sign_up_field_size_error)
                ValidationError.INVALID_FORMAT -> getString(R.string.sign_up_field_format_error)
                null -> null
            }
        }
        // Every field's message is shown before returning, not only the first failure.
        return checks.all { it.second == null }
    }

    /** The phone is checked by SMS before the client is registered. */
    private fun requestSms() {
        // The negative button only closes the dialog, so the form stays as filled.
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.fragment_sign_up_sms_dialog_title)
            .setMessage(R.string.fragment_sign_up_sms_dialog_message)
            .setPositiveButton(R.string.utils_bt_ok) { _, _ ->
                startActivityForResult(SmsActivity.getIntent(this, phone(), SmsPresenter.REQUEST_TYPE_SIGN_UP), SMS_REQUEST_CODE)
            }
            .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Called for every result, so Facebook's login screen can complete; results with other
        // request codes reach only this call.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The confirmed phone from the SMS screen replaces the form's phone, unmasked. A
            // cancel or a missing Intent offers the SMS check again.
            SMS_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK && data != null) {
                findViewById<EditText>(R.id.signUpPhoneInput).setText(Mask.unmask(data.getStringExtra(SmsActivity.PHONE_ARG)))
                showLoading()
                // sendRegister is an extension on CoroutineScope declared inside SignUpPresenter.
                // `with` brings it into reach, and ioScope is its receiver.
                with(signUpPresenter) { ioScope.sendRegister(this@LoginActivity) }
            } else {
                AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.fragment_sign_up_sms_cancel_dialog_title)
                    .setMessage(R.string.fragment_sign_up_sms_cancel_dialog_message)
                    .setPositiveButton(R.string.fragment_sign_up_sms_cancel_dialog_positive_label) { _, _ -> requestSms() }
                    .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label, null)
                    .show()
            }
            PHOTO_REQUEST_CODE -> {
                showLoading()
                // A cancelled camera or a missing extra gives a null photo, which still goes to
                // the presenter.
                val photo = if (resultCode == Activity.RESULT_OK) data?.getByteArrayExtra("result") else null
                with(signUpPresenter) { ioScope.setPhotoProfile(photo) }
            }
        }
    }

    override fun onBackPressed() {
        val flipper = findViewById<ViewFlipper>(R.id.loginFlipper)
        // Back from the password or sign-up step returns to the phone step; only from the phone
        // step does the screen close.
        if (flipper.displayedChild != STEP_PHONE) showStep(STEP_PHONE) else super.onBackPressed()
    }

    // SignInContract.View and SignUpPresenter.View

    override fun showErrorMessage(message: Int) = showError(message)

    override fun hideLoading() {
        findViewById<View>(R.id.loginLoading).hide()
    }

    override fun onLoginSuccess() {
        hideLoading()
        // NEW_TASK with CLEAR_TASK replaces the whole task, so no earlier screen survives from
        // before sign-in. Without a launch Intent, only this screen finishes.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
    }

    override fun showFieldError(field: String, messageRes: Int) {
        hideLoading()
        // Tags missing from FIELD_LAYOUTS show no message, but loading still hides.
        FIELD_LAYOUTS[field]?.let { findViewById<TextInputLayout>(it).error = getString(messageRes) }
    }

    override fun showError(messageRes: Int) {
        hideLoading()
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
    }

    override fun showError(field: String, messageRes: Int) = showFieldError(field, messageRes)

    /** The form is kept; it waits for the client's photo. */
    override fun hideProgress() {
        hideLoading()
        // When the config needs no photo, only the loading view hides.
        if (requiresPhoto()) startActivityForResult(Intent(this, PhotoActivity::class.java), PHOTO_REQUEST_CODE)
    }

    override fun showStates(states: List<ParseObject>) {
        // Stored before the adapter is set, so the state watcher matches against the same list the
        // dropdown shows.
        this.states = states
        findViewById<AutoCompleteTextView>(R.id.signUpStateInput)
            .setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, states.map { it.getString("nome") }))
    }

    override fun showCities(cities: List<String?>) {
        this.cities = cities
        findViewById<TextInputLayout>(R.id.signUpCityLayout).error = null
        findViewById<AutoCompleteTextView>(R.id.signUpCityInput)
            .setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, cities))
        // Set by restoreState and applied once, after the cities arrive, because before that the
        // city watcher would find no index for it.
        pendingCity?.let {
            pendingCity = null
            findViewById<AutoCompleteTextView>(R.id.signUpCityInput).setText(it, false)
        }
    }

    /**
     * Reveals the client part of the form; the CPF and referrer fields appear only when the config
     * asks for them.
     */
    override fun showClient(stateId: String?) {
        findViewById<View>(R.id.signUpClientForm).show()
        findViewById<View>(R.id.signUpCpfLayout).visibility = if (requiresCpf()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.signUpReferrerLayout).visibility = if (requiresReferrer()) View.VISIBLE else View.GONE
    }

    override fun restoreState(stateId: String?, state: String, city: String) {
        showStep(STEP_SIGN_UP)
        // Set before the state text, because that text fires the state watcher, which clears the
        // city and selects the state. The city then waits here for showCities.
        pendingCity = city
        findViewById<AutoCompleteTextView>(R.id.signUpStateInput).setText(state, false)
    }

    // SignUpPresenter.Config, Progress and RegisterForm

    override fun requiresCpf() = mobAppsApplication.config.isCpfRequired

    override fun requiresReferrer() = mobAppsApplication.config.isReferrerRequired

    override fun requiresPhoto() = mobAppsApplication.config.isPhotoRequired

    override fun setLoading(loading: Boolean) {
        if (loading) showLoading() else hideLoading()
    }

    /**
     * Name, e-mail and referrer are trimmed; the password and CPF are read exactly as typed.
     */
    override fun name() = text(R.id.signUpNameInput).trim()

    override fun email() = text(R.id.signUpEmailInput).trim()

    override fun password() = text(R.id.signUpPasswordInput)

    override fun phone() = phone(R.id.signUpPhoneInput)

    override fun cpf() = text(R.id.signUpCpfInput)

    override fun referrer() = text(R.id.signUpReferrerInput).trim()

    private fun showLoading() {
        findViewById<View>(R.id.loginLoading).show()
    }

    private fun showStep(step: Int) {
        // The flipper's child order must match the STEP constants.
        findViewById<ViewFlipper>(R.id.loginFlipper).displayedChild = step
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    /**
     * Every phone read on this screen goes through Mask.unmask before being checked or sent.
     */
    private fun phone(id: Int) = Mask.unmask(text(id))

    /**
     * Only afterTextChanged acts, and it runs after every edit, including setText from code.
     */
    private fun afterChange(block: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable) = block(s.toString())
    }

    companion object {
        /**
         * Used as the flipper's displayedChild values.
         */
        private const val STEP_PHONE = 0
        private const val STEP_PASSWORD = 1
        private const val STEP_SIGN_UP = 2
        /**
         * These request codes are told apart in onActivityResult.
         */
        private const val SMS_REQUEST_CODE = 1
        private const val PHOTO_REQUEST_CODE = 2
        /**
         * A password shorter than this gets the size error, so five characters fail and six pass.
         */
        private const val MIN_PASSWORD_LENGTH = 6

        /** The form's field of each error tag the sign-up gives. */
        private val FIELD_LAYOUTS = mapOf(
            "ERROR_PHONE" to R.id.signUpPhoneLayout,
            "ERROR_CPF" to R.id.signUpCpfLayout,
            "ERROR_EMAIL" to R.id.signUpEmailLayout,
            "ERROR_REFERRER" to R.id.signUpReferrerLayout,
            "ERROR_STATES" to R.id.signUpStateLayout,
            "ERROR_CITY" to R.id.signUpCityLayout
        )

        /**
         * JvmStatic lets Java callers such as BaseActivity call LoginActivity.newIntent directly.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
