/*
 * Shows the client on the view with the presenter's selected state id, read when the action is
 * invoked.
 */
package com.galnodor.ui.account.singup

internal class ShowClientAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() = showClient()

    private fun showClient() {
        presenter.view.showClient(presenter.selectedState.stateId)
    }
}
