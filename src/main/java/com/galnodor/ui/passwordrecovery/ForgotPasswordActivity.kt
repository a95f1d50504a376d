/*
 * Runs the password recovery screen as the view half of ForgotPasswordPresenter: the activity
 * forwards user input and results to the presenter, and the presenter drives the screen back
 * through the ForgotPasswordViewable callbacks. A fresh start asks the presenter to check the SMS
 * state, which can lead to an SMS dialog, the SmsActivity result, the new-password form or a web
 * page. Script on that page reaches the presenter through the "Android" JavaScript object. The
 * loading overlay blocks touches while it is shown. The page URL, form visibility and SMS flag are
 * saved so that a recreated screen resumes where it was.
 */
package com.galnodor.ui.passwordrecovery

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.carvip.R
import com.galnodor.MobAppsApplication
import com.galnodor.utils.Mask
import com.galnodor.utils.hide
import com.galnodor.utils.show
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.ui.account.sms.SmsActivity
import com.galnodor.ui.main.MainActivity

// The views of activity_password_recovery, under their ids.
private val Activity.webViewContainer: View get() = findViewById(R.id.webViewContainer)
/**
 * Typed nullable and always used through ?., so without this view showLoading and hideLoading do
 * nothing, touch blocking included.
 */
private val Activity.containerLoadingPasswordRecovery: View? get() = findViewById(R.id.containerLoadingPasswordRecovery)
private val Activity.btnSendNewPassword: View get() = findViewById(R.id.btnSendNewPassword)
private val Activity.passwordContainer: View get() = findViewById(R.id.passwordContainer)
private val Activity.txtPassword: TextInputLayout get() = findViewById(R.id.txtPassword)
private val Activity.txtConfirmPassword: TextInputLayout get() = findViewById(R.id.txtConfirmPassword)
private val Activity.txtPasswordInput: EditText get() = findViewById(R.id.txtPasswordInput)
private val Activity.txtInputConfirmPassword: EditText get() = findViewById(R.id.txtInputConfirmPassword)
/**
 * Nullable like the overlay: when it is absent, showWebView loads nothing and setSecondPart stores
 * null.
 */
private val Activity.webReset: WebView? get() = findViewById(R.id.webReset)

class ForgotPasswordActivity : AppCompatActivity(), ForgotPasswordViewable {

    private lateinit var presenter: ForgotPasswordPresenter

    // Set to true only after the user accepts the SMS dialog and a phone extra exists. After
    // recreation, a true value shows the password form instead of asking the presenter again.
    private var smsIsRequest: Boolean = false
    // URL captured from the web view by setSecondPart. When it is not blank, showWebView reloads
    // it instead of the start page. It survives recreation through SECOND_PART_KEY.
    private var secondPart: String? = null

    companion object {

        private const val TAG = "PasswordRecoveryActivit"
        /**
         * Matched in onActivityResult to pick out the SmsActivity result.
         */
        private const val SMS_REQUEST_CODE = 2
        private const val SMS_KEY_REQUEST = "SMS_KEY_REQUEST"
        private const val SECOND_PART_KEY = "SECOND_PART_KEY"
        private const val PASSWORD_KEY = "PASSWORD_KEY"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery)
        // Called before the presenter exists, which is possible because showLoading only touches
        // views and the window.
        showLoading()

        val application = this.application as MobAppsApplication
        presenter = ForgotPasswordPresenter(this,
                application.config,
                AppRoomDatabase.getInstance(application),
                application.dataManager)


        initViews()
        initListeners()

        // Only a fresh start lets the presenter choose the first step. After recreation the
        // overlay is dropped, and onRestoreInstanceState, which runs after onCreate, decides what
        // to show.
        if (savedInstanceState == null) presenter.checkSmsState()
        else {
            hideLoading()
            secondPart = savedInstanceState.getString(SECOND_PART_KEY, null)
        }
    }

    private fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow)
        }

        // Stays hidden until the presenter calls showWebView.
        webViewContainer.hide()


        // On API 21 and lower the overlay is moved to the top of its parent's child order so it
        // draws over the form.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            containerLoadingPasswordRecovery?.bringToFront()
        }

    }

    private fun initListeners() {

        btnSendNewPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showLoading()
                // Old errors are cleared before validation. Any new error comes back through
                // showFieldError, which also hides the overlay.
                txtConfirmPassword.isErrorEnabled = false
                txtPassword.isErrorEnabled = false

                val password = txtPasswordInput.text.toString()
                val confirmPassword = txtInputConfirmPassword.text.toString()
                presenter.setNewPassword(password, confirmPassword)
            }
        })
    }

    override fun showFieldError(focusInput: String, messageCode: Int) {
        hideLoading()

        // Any other code only hides the overlay and marks no field.
        when (focusInput) {
            "ERROR_PASSWORD" -> {
                txtPassword.error = getString(messageCode)
                txtPassword.requestFocus()
            }
            "ERROR_PASSWORD_CONFIRM" -> {
                txtConfirmPassword.error = getString(messageCode)
                txtConfirmPassword.requestFocus()
            }
        }
    }

    override fun showPasswordContainer() {
        hideLoading()

        passwordContainer.show()
    }

    override fun showDialogAlert(titleCode: Int, messageCode: Int) {
        hideLoading()
        // Cannot be dismissed by back or an outside tap. OK just closes it, with no further
        // action.
        AlertDialog
                .Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(titleCode))
                .setCancelable(false)
                .setMessage(getString(messageCode))
                .setPositiveButton(R.string.utils_bt_ok, null)
                .create()
                .show()
    }


    override fun showErrorMessage(messageCode: Int) {
        hideLoading()
        Toast.makeText(this, getString(messageCode), Toast.LENGTH_LONG).show()
    }

    // The overlay is not hidden here. The dialog only offers continuing to SmsActivity or leaving
    // the screen.
    override fun requestSms() {
        AlertDialog
                .Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.fragment_sign_up_sms_dialog_title))
                .setCancelable(false)
                .setMessage(getString(R.string.activity_password_recovery_sms_dialog_message))
                .setPositiveButton(R.string.utils_bt_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        run {
                            intent?.run {
                                // The phone comes from the extras of the intent that started this
                                // screen. Without PHONE_ARG, OK closes the dialog and starts
                                // nothing.
                                val phone = extras?.getString("PHONE_ARG")
                                phone?.run {
                                    smsIsRequest = true
                                    startActivityForResult(
                                            SmsActivity.getIntent(this@ForgotPasswordActivity, phone, "forgotPassword"),
                                            SMS_REQUEST_CODE
                                    )
                                }
                            }

                        }
                    }
                })
                .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        finish()
                    }
                })
                .create()
                .show()
    }

    override fun startApp() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are cleared, and then
        // this screen finishes.
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(mainIntent)
        finish()
    }

    override fun showWebView() {
        hideLoading()
        webViewContainer.show()
        passwordContainer.hide()

        val url = getString(R.string.parse_server_url)
        // A value containing "/parse/" loses that whole segment. Otherwise the shorter "/parse" is
        // removed wherever it appears.
        val parsePath = if (url.contains("/parse/")) "/parse/" else "/parse"

        // Base address of the server without the "/parse" path
        val urlWebview = url.replace(parsePath, "")

        webReset?.run {

            if (secondPart.isNullOrBlank()) {
                // The start page gets the server base and the package name as query parameters.
                loadUrl("${urlWebview}/public/web/send_email_reset.html?&addr=$urlWebview&appPackage=com.mobapps.client.carvip")
            } else {
                loadUrl(secondPart)

            }

            // Page script can only call the "Android" object registered below when JavaScript is
            // enabled.
            settings?.javaScriptEnabled = true

            webViewClient = WebViewClient()

            addJavascriptInterface(WebAppInterface(presenter), "Android")

        }

    }

    // Bridges page script to the presenter. Android invokes @JavascriptInterface methods on a
    // WebView thread rather than the main thread, so the presenter calls arrive on that thread.
    class WebAppInterface(private val presenter: ForgotPasswordPresenter) {
        @JavascriptInterface
        fun loginInApp(username: String?, pass: String?) {
            presenter.login(username, pass)
        }

        @JavascriptInterface
        fun isSecondPart(isSecond: String?) {
            presenter.setSecondPart(isSecond)
        }
    }

    private fun hideLoading() {
        // Undoes showLoading, including the FLAG_NOT_TOUCHABLE set on the window.
        containerLoadingPasswordRecovery?.run {
            hide()
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun showLoading() {
        containerLoadingPasswordRecovery?.run {
            show()
            // Block touches while loading
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun setSecondPart() {
        // Stores the page URL currently shown, so a later showWebView, even after recreation,
        // reopens that page instead of the start page.
        secondPart = webReset?.url
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == SMS_REQUEST_CODE) {
            // Results other than OK or CANCELED are ignored, and so is OK with null data.
            if (resultCode == Activity.RESULT_OK && data != null) {
                showLoading()
                // The phone is returned masked and unmasked before validation. A missing CODE_KEY
                // is sent as 0.
                val phone = Mask.unmask(data.getStringExtra("PHONE_ARG"))
                presenter.smsValid(phone, data.getIntExtra("CODE_KEY", 0))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                hideLoading()
                // The form is hidden so that only the dialog choices remain: OK again runs
                // requestSms, and the negative button closes the screen.
                passwordContainer.hide()

                AlertDialog
                        .Builder(this, R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.fragment_sign_up_sms_cancel_dialog_title))
                        .setCancelable(false)
                        .setMessage(getString(R.string.activity_password_recovery_sms_user_cancel_message))
                        .setPositiveButton(R.string.fragment_sign_up_sms_cancel_dialog_positive_label, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                requestSms()
                            }
                        })
                        .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                finish()
                            }
                        })
                        .create()
                        .show()
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            // secondPart may be null. PASSWORD_KEY records whether the form was visible at save
            // time.
            putString(SECOND_PART_KEY, secondPart)
            putBoolean(PASSWORD_KEY, passwordContainer.visibility == View.VISIBLE)
            putBoolean(SMS_KEY_REQUEST, smsIsRequest)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        savedInstanceState?.run {
            // Both keys are written together in onSaveInstanceState, so a bundle holding them
            // comes from this activity. Any other bundle leaves the screen as onCreate set it.
            if (containsKey(PASSWORD_KEY) && containsKey(SMS_KEY_REQUEST)) {
                smsIsRequest = savedInstanceState.getBoolean(SMS_KEY_REQUEST, false)

                // The form is shown if it was visible or if SMS had been requested. Otherwise the
                // presenter checks the SMS state again.
                if (savedInstanceState.getBoolean(PASSWORD_KEY, false) || smsIsRequest) {
                    passwordContainer.show()
                } else {
                    presenter.checkSmsState()
                }
            }
        }
    }

}
