/*
 * All calls come from ProfilePresenter. Field ids are the TextInputLayout ids the presenter
 * matches in updateField, so closeEdit and showFieldError get back the ids the screen passed in.
 */
package com.galnodor.ui.account.profile

import androidx.annotation.StringRes

/** What ProfilePresenter tells the profile screen. */
interface ProfileViewable {

    fun configView(configView: ProfilePresenter.ConfigProfileView)

    fun showUserData(user: ProfilePresenter.User)

    fun showMessage(@StringRes messageId: Int)

    /** The field's value is saved: its edit closes (field: the id of its TextInputLayout). */
    fun closeEdit(field: Int)

    fun showFieldError(viewId: Int, @StringRes messageId: Int)

    /** The new phone is checked by SMS before it is saved (then updatePhone). */
    fun requestSms(phone: String)
}
