/*
 * Shows the state objects captured at construction on the sign-up view when invoked.
 */
package com.galnodor.ui.account.singup

import com.parse.ParseObject

internal class ShowStatesAction(
        private val presenter: SignUpPresenter,
        private val states: List<ParseObject>) : () -> Unit {
    override fun invoke() = showStates()

    private fun showStates() {
        presenter.view.showStates(states)
    }
}
