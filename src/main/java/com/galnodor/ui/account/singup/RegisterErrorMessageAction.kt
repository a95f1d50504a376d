/*
 * A no-argument callback that shows the generic registration error message on the sign-up view
 * when invoked.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R

internal class RegisterErrorMessageAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() = showRegisterError()

    private fun showRegisterError() {
        presenter.view.showError(R.string.sign_up_register_error_message)
    }
}
