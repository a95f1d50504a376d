/*
 * Turns a failed registration's Parse error code into the sign-up view's response. Code 121 only
 * shows the generic failure message. Code 268 keeps the entered data on the client and saves it
 * locally. Any other code shows the same message and then calls the presenter's failed-register
 * handling.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R
import com.galnodor.util.ParseKeys
import com.parse.ParseException

internal class RegisterErrorAction(
        private val presenter: SignUpPresenter,
        private val error: ParseException) : Function0<Unit> {
    override fun invoke() = handleRegisterError()

    private fun handleRegisterError() {
        when (error.code) {
            121 -> presenter.view.showError(R.string.sign_up_cant_finish_signup)

        //Invalid referrer: keep the entered data and save the client anyway
            268 -> {
                presenter.view.showError("ERROR_REFERRER", R.string.referrer_invalid_message)
                presenter.client.run {
                    // The photo bytes are copied only when the client has a photo file.
                    getParseFile(ParseKeys.PHOTO)?.run { put("PHOTO_KEY", data) }
                    put("PASSWORD_KEY", presenter.password)
                    // Inside this run block, this is the state id, but put still resolves to the
                    // outer client receiver, so the id is stored on the client.
                    presenter.stateKeyId?.run { put("STATE_KEY_ID", this) }
                    presenter.saveClientLocally()
                }
            }

            else -> {
                presenter.view.showError(R.string.sign_up_cant_finish_signup)
                presenter.handleFailedRegister()
            }
        }
    }
}
