package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R

internal class RegisterErrorNotice(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() = showRegisterErrorNotice()

    /**
     * Shows the same generic register error message, untagged.
     */
    private fun showRegisterErrorNotice() {
        presenter.view.showError(R.string.sign_up_register_error_message)
    }
}
