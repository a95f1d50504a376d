/*
 * A no-argument callback that hides the sign-up view's progress indicator when invoked.
 */
package com.galnodor.ui.account.singup

internal class HideProgressAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() = hideProgress()
    private fun hideProgress() = presenter.view.hideProgress()
}
