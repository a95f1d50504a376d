/*
 * Coroutine body that starts the sign-up flow by asking the presenter to request all states.
 */
package com.galnodor.ui.account.singup

import kotlinx.coroutines.CoroutineScope

internal class SignUpLaunchCoroutine(private val presenter: SignUpPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.requestAllStates()
    }
}
