/*
 * Drives SMS phone verification: it checks a phone number, asks the Parse cloud to text a code,
 * and later has the server check the code the user typed. Network work runs in coroutines started
 * with launch from Presenter, and every view update is sent back through runOnMain. Results reach
 * the view only as showDialog calls keyed by the string constants, plus startCounter after a
 * successful send. validCode needs the time the counter started, and a null start time is treated
 * as expired.
 */
package com.galnodor.ui.account.sms

import android.util.Log
import com.mobapps.client.carvip.R
import com.galnodor.util.AppUtils
import com.galnodor.utils.Formatter
import com.galnodor.utils.runOnMain
import com.galnodor.core.Analytics
import com.galnodor.core.Presenter
import com.galnodor.ui.account.singin.SignInPresenter
import com.parse.ParseCloud
import com.parse.ParseException
import java.util.Calendar
import kotlinx.coroutines.launch

class SmsPresenter(private val view: SmsViewable) : Presenter() {

    init {
        // Logged once per presenter instance, before any request is made.
        Analytics.AnalyticsTracker.logEvent("sms", mapOf("status" to "start"))
    }

    companion object {
        const val TAG = "SmsPresenter"
        const val RESULT_SUCCESS = "RESULT_SUCCESS"
        const val SEND_FAIL = "SEND_FAIL"
        const val VERIFICATION_FAIL = "RESULT_FAIL"
        const val TIME_EXPIRATION = "TIME_EXPIRATION"
        const val PHONE_INVALID = "PHONE_INVALID"
        const val CODE_INVALID = "CODE_INVALID"
        /**
         * The three request types are passed as the "action" argument to sendSMSCode and decide
         * which account-existence check applies.
         */
        const val REQUEST_TYPE_SIGN_UP = "register"
        const val REQUEST_TYPE_FORGOT_PASSWORD = "forgotPassword"
        const val REQUEST_TYPE_EDIT_PROFILE = "profile"
    }

    fun requestSms(phone: String, requestType: String, hash: String?) {

        // The empty check runs before the format check, and both fail the same way without
        // starting a coroutine.
        if(phone.isEmpty()||!Formatter.isValidPhone(phone) ){
            view.showDialog(PHONE_INVALID,R.string.sms_activity_dialog_confirm_number_phone_invalid)
            return
        }

        launch{
            try {
                val user = SignInPresenter.validatePhone(phone).account
                // For sign-up and profile edit, an account already on this number stops the send;
                // every other type falls through to sending.
                if (requestType == REQUEST_TYPE_SIGN_UP || requestType == REQUEST_TYPE_EDIT_PROFILE)
                    if(user!=null) {
                        runOnMain { view.showDialog(PHONE_INVALID,R.string.sms_activity_phone_exist) }
                        return@launch
                    }
            } catch (e: ParseException) {
                // During forgot-password, a script error from validatePhone is taken to mean no
                // account exists, so the send stops; any other ParseException is ignored and the
                // send goes ahead.
                if(e.code == ParseException.SCRIPT_ERROR && requestType == REQUEST_TYPE_FORGOT_PASSWORD)
                {
                    runOnMain { view.showDialog(PHONE_INVALID,R.string.sms_activity_phone_not_exist) }
                    return@launch
                }
            }

            try {
                ParseCloud.callFunction<Any>("sendSMSCode",
                    mapOf(Pair("phoneNumber", phone),
                        Pair("action", requestType),
                        Pair("nsu", generateNSU(phone)),
                        Pair("hash", hash)
                    )
                )
                Analytics.AnalyticsTracker.logEvent(
                    "sms_request", mapOf("status" to "success"), true)
                // The code goes out only in the SMS: the server checks the one typed (validCode).
                runOnMain { view.startCounter(0) }
            } catch (e: Exception) {
                Log.d(TAG, "error:" + e.message)
                Analytics.AnalyticsTracker.logEvent("sms",
                    mapOf("status" to "fail", "action" to "send", "message" to (e.message ?: "")))
                runOnMain {
                    view.showDialog(SEND_FAIL, R.string.sms_activity_send_code_error_dialog_message)
                }
            }
        }
    }

    /**
     * The value is the current millis, then the key, then nine random characters: at 1000 ms with
     * key "5551234" it starts with "10005551234".
     */
    private fun generateNSU(key: String): String {
        val c = Calendar.getInstance()
        return c.timeInMillis.toString() + key + AppUtils.randomString(9)
    }

    fun validCode(code: String, startTime: Calendar?,phone:String?) {

        Log.d(TAG, "validCode:")

        val currentTime = Calendar.getInstance()
        // The default of 180 makes a null startTime fail the expiry check below.
        var totalSecondsElapsed: Long = 180
        if (startTime != null) {

            // Integer division truncates, so a code entered 179.9 s after the start gives 179 and
            // is accepted, while 180.0 s is rejected.
            totalSecondsElapsed = (currentTime.timeInMillis - startTime.timeInMillis) / 1000
        }
        Log.d(TAG, "code-->" + code + "  time:" + totalSecondsElapsed)
        if (totalSecondsElapsed >= 180) {
            view.showDialog(TIME_EXPIRATION, R.string.sms_activity_code_expiration_dialog_message)
            return
        }

        launch{
            try {
                Log.d(TAG,"User:"+phone +" code:"+code)
                // If the code contains non-digits, toInt throws before the call is made, and that
                // lands in the same CODE_INVALID branch as a server rejection.
                ParseCloud.callFunction<Any>("confirmSms",mapOf(Pair("user",phone),Pair("code",code.toInt())))
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMain { view.showDialog(CODE_INVALID,0) }
                return@launch
            }

            // Reached only when confirmSms returned without throwing.
            runOnMain {
                Analytics.AnalyticsTracker.logEvent("sms_request", mapOf("status" to "used"))
                view.showDialog(RESULT_SUCCESS,0)
            }
        }
    }
}
