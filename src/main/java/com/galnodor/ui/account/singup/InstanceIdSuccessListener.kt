/*
 * Handles a successful instance ID lookup by storing its token in AppCore, refreshing AppCore, and
 * then recording the build's version name in the presenter's session manager. The listener keeps
 * no state of its own.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.BuildConfig
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.galnodor.core.AppCore

internal class InstanceIdSuccessListener(private val presenter: SignUpPresenter) : OnSuccessListener<InstanceIdResult> {

    override fun onSuccess(instanceIdResult: InstanceIdResult) = onInstanceIdResult(instanceIdResult)

    private fun onInstanceIdResult(instanceIdResult: InstanceIdResult) {
        val token = instanceIdResult.token
        AppCore.setToken(token)
        AppCore.refresh()
        presenter.sessionManager.setVersion(BuildConfig.VERSION_NAME)
    }
}
