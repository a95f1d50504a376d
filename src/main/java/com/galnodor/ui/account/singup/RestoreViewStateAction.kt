/*
 * Defers restoring the sign-up view. The refs are read only when the action runs, so later writes
 * to them are the values passed with the client's stateId.
 */
package com.galnodor.ui.account.singup

import com.galnodor.models.Client
import kotlin.jvm.internal.Ref

internal class RestoreViewStateAction(
        private val client: Client,
        private val stateRef: Ref.ObjectRef<String>,
        private val cityRef: Ref.ObjectRef<String>,
        private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() = applyRestoredState()

    private fun applyRestoredState() {
        presenter.view.restoreState(client.stateId, stateRef.element, cityRef.element)
    }
}
