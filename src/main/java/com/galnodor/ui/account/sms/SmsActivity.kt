/*
 * Runs a phone-verification screen. It confirms a phone number in a dialog, asks the presenter to
 * send an SMS, then collects a four-digit code. The code is either typed into four
 * single-character fields or filled in from an SMS caught by the SMS Retriever API. Control runs
 * from getArgs and confirmNumberDialog to presenter.requestSms, then through startCounter to
 * onMessage or the text watchers, then to sendCode and presenter.validCode, and finally to
 * showDialog, which routes the outcome. The fields phone, code and startTime are shared by these
 * steps and survive recreation through the saved-state bundle. The screen ends with RESULT_OK
 * carrying the phone and code, or with RESULT_CANCELED.
 */
package com.galnodor.ui.account.sms

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.carvip.R
import com.galnodor.utils.AppSignatureHelper
import com.galnodor.utils.Formatter
import com.galnodor.utils.Mask
import com.galnodor.utils.show
import com.galnodor.utils.hide

import java.util.Calendar

/**
 * Serves as the presenter's SmsViewable and as the receiver's MessageCallback, so results come
 * back in through startCounter, showDialog and onMessage.
 */
class SmsActivity : AppCompatActivity(), SmsRetrieveReceiver.MessageCallback, SmsViewable {

    /**
     * Holds the last code, set from startCounter's argument or from the typed digits in sendCode,
     * and returned in the result intent. For example, typed "0427" is stored as the Int 427.
     */
    private var code = 0
    /**
     * Holds the number confirmed in the dialog, still masked; sendCode unmasks it before
     * validation. While it is null, sendCode does nothing.
     */
    private var phone: String? = null
    /**
     * Records when the first countdown began. It is kept across later startCounter calls so the
     * remaining time keeps shrinking, and it is set to null before a fresh request.
     */
    private var startTime: Calendar? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Gates sendCode: it is true after a fresh start or a restore, and false once onDestroy has
     * run.
     */
    private var isStarted = false
    private var smsRetriever: SmsRetrieverClient? = null
    /**
     * Created on the first successful retriever start and reused afterwards; it is registered on
     * the application context and unregistered in onDestroy.
     */
    private var smsBroadCast: SmsRetrieveReceiver? = null
    private val presenter = SmsPresenter(this)
    private val appSignatureHelper = AppSignatureHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms)
        initView()
        initListeners()
        smsRetriever = SmsRetriever.getClient(this@SmsActivity)
        // Only a fresh launch reads the intent. After recreation, the state comes back through
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            getArgs()
            isStarted = true
        }

    }

    private fun getArgs() {
        // Used as the request type when the intent has no type extra.
        var typeArgument: String = "forgotPassword"
        intent?.let {
            it.extras?.let {

                typeArgument = it.getString(TYPE_ARG, "forgotPassword")

                it.getString(PHONE_ARG)?.let {
                    findViewById<TextView>(R.id.sendToTxt).apply {
                        text = getString(R.string.sms_activity_number_send_message, it)
                    }
                    confirmNumberDialog(it, typeArgument)
                    // Because let is inline, this returns from getArgs itself, so the
                    // cancel-and-finish below runs only when the intent carries no phone extra.
                    return
                }
            }
        }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun initView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow)
        title = "SMS"
        // The label shows two minutes before any countdown has started.
        findViewById<TextView>(R.id.counter)?.apply {
            text = getString(R.string.sms_activity_counter_message, "02:00")
        }
        findViewById<RelativeLayout>(R.id.relative)?.apply {
            show()
            // On API 21 and below, the layout is also raised above its siblings.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                bringToFront()
            }
        }
    }

    private fun initListeners() {
        // The four fields work as one code. Each watcher sends once all four have text; otherwise
        // it moves focus forward when its field has text, or back when it was emptied.
        findViewById<TextInputEditText>(R.id.input1).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                if (isCodeComplete()) {
                    sendCode(); return
                }
                // input1 has no previous field, so emptying it leaves focus where it is.
                if (findViewById<TextInputEditText>(R.id.input1).length() != 0) {
                    findViewById<TextInputEditText>(R.id.input2).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })


        findViewById<TextInputEditText>(R.id.input2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                when {
                    isCodeComplete() -> sendCode()
                    findViewById<TextInputEditText>(R.id.input2).length() > 0 -> findViewById<TextInputEditText>(R.id.input3).requestFocus()
                    else -> findViewById<TextInputEditText>(R.id.input1).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })
        findViewById<TextInputEditText>(R.id.input3).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                when {
                    isCodeComplete() -> sendCode()
                    findViewById<TextInputEditText>(R.id.input3).length() > 0 -> findViewById<TextInputEditText>(R.id.input4).requestFocus()
                    else -> findViewById<TextInputEditText>(R.id.input2).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })
        findViewById<TextInputEditText>(R.id.input4).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // input4 is the last field, so any edit here that leaves some field empty shows
                // the error, and that includes deleting its own digit.
                when {
                    isCodeComplete() -> sendCode()
                    else -> showError()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })
        // The send button applies the same completeness check as the watchers.
        findViewById<CardView>(R.id.btnSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCodeComplete()) {
                    sendCode()
                    return
                }
                showError()
            }
        })
    }


    private fun confirmNumberDialog(phone: String, typeRequest: String) {
        // Makes the main layout visible and re-enables touch before the dialog appears.
        hideLoading()
        val editView = layoutInflater.inflate(R.layout.dialog_phone_sms, null, false)
        val txtPhoneInput = editView.findViewById<TextInputEditText>(R.id.txtPhoneInput)
        val txtLayout = editView.findViewById<TextInputLayout>(R.id.txtPhone)
        txtPhoneInput.setText(phone)
        txtPhoneInput.addTextChangedListener(Mask.insert(txtPhoneInput, ""))
        txtPhoneInput.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                txtPhoneInput.hint = getString(R.string.sign_up_type_your_phone_number_hint)
            } else {
                txtPhoneInput.hint = ""
            }
        }

        val dialog: AlertDialog = AlertDialog.Builder(this@SmsActivity, R.style.AlertDialogTheme)
                .setView(editView)
                .setCancelable(false)
                .setTitle(getString(R.string.sms_activity_dialog_confirm_number_title))
                .setPositiveButton(R.string.master_ok, null)
                .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label, DialogInterface.OnClickListener { dialog, which ->
                    setResult(Activity.RESULT_CANCELED)
                    this@SmsActivity.finish()
                })
                .create()
        dialog.show()
        // The listener is attached after show() so that a failed check can return without closing
        // the dialog; a listener set through the builder would dismiss it on every click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Rejects blank text, masked text shorter than 8 characters, or anything
                // Formatter.isValidPhone refuses. In each case the dialog stays open with an
                // error.
                if (txtPhoneInput.text.isNullOrBlank() || txtPhoneInput.length() < 8 || !Formatter.isValidPhone(txtPhoneInput.text.toString())) {
                    txtLayout.error = getString(R.string.sms_activity_dialog_confirm_number_phone_invalid)
                    return
                }
                showLoading()
                txtLayout.isErrorEnabled = false
                clearInputs()
                this@SmsActivity.phone = txtPhoneInput.text.toString()
                // The parameter phone is the number the dialog opened with, so the label changes
                // only when the user edited the number.
                if (phone != this@SmsActivity.phone) {
                    findViewById<TextView>(R.id.sendToTxt).apply {
                        text = getString(R.string.sms_activity_number_send_message, this@SmsActivity.phone)
                    }
                }
                val appSignature: String = appSignatureHelper.appSignatures[0]
                // The server call receives the unmasked number, the request type and the first
                // entry of appSignatures.
                presenter.requestSms(Mask.unmask(txtPhoneInput.text.toString()), typeRequest, appSignature)
                dialog.dismiss()
            }

        })

    }


    /**
     * Called with a code after a send request: it starts or resumes the three-minute countdown and
     * starts listening for the SMS.
     */
    override fun startCounter(code: Int) {
        hideLoading()
        this.code = code
        if (startTime == null) {
            startTime = Calendar.getInstance()
        }
        // Since startTime is set just above, elapsed time is 0 on the first call and grows on
        // later calls. For example, a call 40 000 ms after the first gives a 140 000 ms timer.
        val elapsedTime = if (startTime == null) {
            0L
        } else {
            val instance = Calendar.getInstance()
            instance.timeInMillis - startTime!!.timeInMillis
        }

        // Cancelling first ensures only one timer ticks when startCounter runs again.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(180000 - elapsedTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // With 65 000 ms left, second is 65, minute is 1 and vSecond is 5, which is shown
                // as "1:5" because seconds are not zero-padded.
                val second = millisUntilFinished / 1000
                val minute = second / 60
                val vSecond = second % 60
                findViewById<TextView>(R.id.counter)?.apply {
                    text = getString(R.string.sms_activity_counter_message, "$minute:$vSecond")
                }
            }

            override fun onFinish() {

                // Skipped once the activity is finishing, so no dialog is built for a closing
                // window.
                if (!isFinishing) {
                    showDialogTryAgain(R.string.sms_activity_dialog_counter_title, R.string.sms_activity_dialog_counter_finish_time_message)
                }

            }
        }.apply {
            start()
        }
        // The receiver is registered only after the retriever starts successfully. A failure is
        // just logged, which leaves manual entry as the only way in.
        val task = smsRetriever?.startSmsRetriever()
        task?.addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "addOnSuccessListener start Success!")
                if (smsBroadCast == null) {
                    smsBroadCast = SmsRetrieveReceiver(this@SmsActivity)
                }
                val intentFilter = IntentFilter()
                intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                applicationContext.registerReceiver(smsBroadCast, intentFilter)
            }

        })
        task?.addOnFailureListener { e ->
            Log.d(TAG, "SmsRetrievalResult start failed. error:${e.message}")
        }
    }


    /**
     * A label of -1 means the default OK or cancel string. The positive button clears startTime
     * and reruns getArgs, which reopens the number dialog from the intent's phone; the negative
     * button cancels the screen.
     */
    private fun showDialogTryAgain(@StringRes title: Int, @StringRes body: Int, @StringRes positiveLabel: Int = -1, @StringRes negativeLabel: Int = -1) {
        findViewById<TextView>(R.id.counter)?.apply {
            text = getString(R.string.sms_activity_counter_message, "02:00")
        }
        AlertDialog.Builder(this@SmsActivity, R.style.AlertDialogTheme)
                .setTitle(getString(title))
                .setMessage(getString(body))
                .setCancelable(false)
                .apply {
                    setPositiveButton(if (positiveLabel == -1) R.string.master_ok else positiveLabel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // With startTime cleared, the next startCounter call runs a full 180
                            // 000 ms.
                            startTime = null
                            getArgs()
                        }
                    })
                }
                .apply {
                    setNegativeButton(if (negativeLabel == -1) R.string.label_cancel else negativeLabel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            setResult(Activity.RESULT_CANCELED)
                            this@SmsActivity.finish()
                        }

                    })
                }
                .create()
                .show()
    }

    /**
     * Checks only that each field is non-empty, not that it holds a digit.
     */
    private fun isCodeComplete(): Boolean {
        return findViewById<TextInputEditText>(R.id.input1).length() != 0 &&
                findViewById<TextInputEditText>(R.id.input2).length() != 0 &&
                findViewById<TextInputEditText>(R.id.input3).length() != 0 &&
                findViewById<TextInputEditText>(R.id.input4).length() != 0
    }

    private fun sendCode() {
        val number = phone
        // Does nothing before a number is confirmed or after onDestroy.
        if (isStarted && number != null) {
            showLoading()
            clearErrors()
            val input1 = findViewById<TextInputEditText>(R.id.input1).text.toString()
            val input2 = findViewById<TextInputEditText>(R.id.input2).text.toString()
            val input3 = findViewById<TextInputEditText>(R.id.input3).text.toString()
            val input4 = findViewById<TextInputEditText>(R.id.input4).text.toString()
            // Joins the fields in order, so "4", "2", "0", "7" give "4207".
            val typed = input1 + input2 + input3 + input4
            code = typed.toInt()
            // Passes the code as typed text, the start time (which may be null after a reset) and
            // the number with the mask removed.
            presenter.validCode(typed, startTime, Mask.unmask(number))
        }
    }

    private fun showError() {
        // A "-" error marks all four layouts as failed at once.
        findViewById<TextInputLayout>(R.id.layoutInput1)?.error = "-"
        findViewById<TextInputLayout>(R.id.layoutInput2)?.error = "-"
        findViewById<TextInputLayout>(R.id.layoutInput3)?.error = "-"
        findViewById<TextInputLayout>(R.id.layoutInput4)?.error = "-"
        Toast.makeText(this, getString(R.string.sms_activity_code_invalid), Toast.LENGTH_LONG).show()
    }


    private fun clearErrors() {
        findViewById<TextInputLayout>(R.id.layoutInput1)?.isErrorEnabled =false
        findViewById<TextInputLayout>(R.id.layoutInput2)?.isErrorEnabled =false
        findViewById<TextInputLayout>(R.id.layoutInput3)?.isErrorEnabled =false
        findViewById<TextInputLayout>(R.id.layoutInput4)?.isErrorEnabled =false
    }

    private fun clearInputs() {
        findViewById<TextInputEditText>(R.id.input1)?.text?.clear()
        findViewById<TextInputEditText>(R.id.input2)?.text?.clear()
        findViewById<TextInputEditText>(R.id.input3)?.text?.clear()
        findViewById<TextInputEditText>(R.id.input4)?.text?.clear()
    }

    /**
     * Maps the presenter's result keyword to a reaction. Any unrecognised keyword is treated as a
     * wrong code.
     */
    override fun showDialog(result: String, @StringRes message: Int) {
        hideLoading()
        when (result) {
            "SEND_FAIL" -> {
                // A send failure offers a retry with its own button labels.
                showDialogTryAgain(R.string.sms_activity_send_code_error_dialog_title, message, R.string.sms_activity_send_code_positive_label_dialog, R.string.sms_activity_send_code_negative_label_dialog)
            }
            "TIME_EXPIRATION" -> {
                // On expiry, startTime is cleared before the dialog, so even dismissing through
                // the default path starts the next countdown fresh.
                startTime = null
                showDialogTryAgain(R.string.sms_activity_code_expiration_dialog_title, message)
            }
            "PHONE_INVALID" -> {
                Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show()
                // An invalid number reopens the confirmation dialog, pre-filled from the intent's
                // phone.
                getArgs();
            }
            "RESULT_SUCCESS" -> {
                sendResult()
            }
            else -> showError()
        }
    }

    private fun sendResult() {
        Log.d(TAG, "sendResult: phone:$phone")
        // The result is set only when the intent still holds a phone extra and phone is non-null;
        // otherwise the activity stays open. When it is set, the confirmed phone is returned
        // either way.
        intent?.extras?.getString(PHONE_ARG)?.let { phoneNumber ->
            phone?.let {
                var resultPhone = it
                if (phoneNumber == it) {
                    resultPhone = phoneNumber
                }
                var resultIntent = Intent().apply {


                    putExtra(PHONE_ARG, resultPhone)
                    // Uses the literal "CODE_KEY" key, the same key the saved-state bundle uses.
                    putExtra("CODE_KEY", code)
                }
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * Stops sendCode, the countdown and the SMS receiver before the activity goes away.
     */
    override fun onDestroy() {
        isStarted = false
        countDownTimer?.let {
            it.cancel()
        }
        if (smsBroadCast != null ) {
            // Unregisters on the application context, the same context used for registration.
            applicationContext.unregisterReceiver(smsBroadCast)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Restored values are passed into startCounter, which resumes the countdown from the saved
     * startTime and starts the retriever again. Any exception during the restore is only printed.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d(TAG, "onRestoreInstanceState:")
        Log.d(TAG, "-->$savedInstanceState")
        clearErrors()
        savedInstanceState?.let {
            try {
                if (it.containsKey(TIME_KEY)) {
                    startTime = it.getSerializable(TIME_KEY) as Calendar?
                }
                if (it.containsKey("CODE_KEY")) {
                    code = it.getInt("CODE_KEY")
                }
                if (it.containsKey(PHONE_ARG)) {
                    phone = it.getString(PHONE_ARG)
                    findViewById<TextView>(R.id.sendToTxt).apply {
                        text = getString(R.string.sms_activity_number_send_message, phone)
                    }
                }
                // Runs even when no code key was saved, in which case it uses the current value of
                // code.
                startCounter(code)

            } catch (exp: Exception) {
                exp.printStackTrace()
            }

        }
        // Set even when the bundle is null, so typing can send again.
        isStarted = true
        Log.d(TAG, "Code-->***")


    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState:")
        Log.d(TAG, "Code-->***")
        outState.putInt("CODE_KEY", code)
        outState.putString(PHONE_ARG, phone)
        // The Calendar is stored as a Serializable and read back under the same TIME_KEY.
        outState.putSerializable(TIME_KEY, startTime)
        super.onSaveInstanceState(outState)
    }

    /**
     * Pairs with showLoading: it shows the main layout and clears the touch-blocking window flag.
     */
    private fun hideLoading() {
        findViewById<RelativeLayout>(R.id.relative)?.apply {
            show()
            window?.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }

    private fun showLoading() {
        findViewById<RelativeLayout>(R.id.relative)?.apply {
            // Hides the main layout during a request.
            hide()
            // Block touches while a request is running
            window?.apply {
                setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }

    override fun onMessage(message: String?) {
        if (message != null) {
            // the code, which only the server knows, is the message's first four digits
            Regex("\\d{4}").find(message)?.let { sent ->
                if (!isFinishing) {
                    // sent.value is exactly four digits, so indexes 0 to 3 always exist. For
                    // example, "Code 5813" fills 5, 8, 1 and 3.
                    val code = sent.value
                    findViewById<TextInputEditText>(R.id.input1)?.setText(code[0].toString())
                    findViewById<TextInputEditText>(R.id.input2)?.setText(code[1].toString())
                    findViewById<TextInputEditText>(R.id.input3)?.setText(code[2].toString())
                    findViewById<TextInputEditText>(R.id.input4)?.setText(code[3].toString())
                    // Sends the filled code straight away, without waiting for the button.
                    sendCode()
                }
            }

        }
    }

    companion object {
        const val PHONE_ARG = "PHONE_ARG"
        const val CODE_KEY = ""
        const val TIME_KEY = "TIME_KEY"
        const val TYPE_ARG = "TYPE_ARG"
        private const val TAG = "SmsActivity"

        /**
         * Builds the launch intent with the extras getArgs reads; the type string is passed
         * through to requestSms.
         */
        fun getIntent(context: Context, phone: String, type: String): Intent {
            return Intent(context, SmsActivity::class.java)
                    .apply {
                        val bundle = Bundle().apply {
                            putString(PHONE_ARG, phone)
                            putString(TYPE_ARG, type)
                        }
                        putExtras(bundle)
                    }
        }
    }


}
