/*
 * A no-argument callback that shows the sign-up view's no-states error, tagged "ERROR_STATES",
 * when invoked.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R

internal class NoStatesAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() = showNoStatesError()

    private fun showNoStatesError() {
        presenter.view.showError("ERROR_STATES", R.string.fragment_sign_up_no_states_available_message)
    }
}
