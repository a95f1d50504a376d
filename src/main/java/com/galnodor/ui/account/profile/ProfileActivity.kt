/*
 * Shows a user's profile (photo, first name, phone, email, gender and phone visibility) and lets
 * the user edit these fields one at a time or log out. Each editable field is a ViewFlipper that
 * switches between a display view and an input view. The confirm buttons send the field's
 * TextInputLayout id and its value to ProfilePresenter.updateField. The presenter answers through
 * the ProfileViewable callbacks, such as showUserData, configView, showMessage, showFieldError,
 * closeEdit and requestSms. The shared isEditing flag keeps only one field open at a time, and no
 * edit can open until configView has supplied a view configuration. Photo changes go through
 * PhotoActivity and phone changes through SmsActivity, and both results come back in
 * onActivityResult.
 */
package com.galnodor.ui.account.profile

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.carvip.BuildConfig
import com.mobapps.client.carvip.R
import com.galnodor.MobAppsApplication
import com.galnodor.models.Client
import com.galnodor.utils.Formatter
import com.galnodor.utils.Mask
import com.galnodor.utils.show
import com.galnodor.utils.hide
import com.galnodor.util.AppUtils
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.ui.account.photo.PhotoActivity
import com.galnodor.ui.account.sms.SmsActivity

class ProfileActivity : AppCompatActivity(), ProfileViewable {

    /**
     * Set when PhotoActivity is launched. While it is true, showUserData leaves the photo view
     * alone, so incoming profile data does not replace the image that onActivityResult loaded. It
     * is saved and restored with the instance state so it survives recreation of the activity.
     */
    private var takePhotoRequest = false
    /**
     * Stays null until the presenter calls configView(). While it is null,
     * checkConditionsForOpenEdit refuses to open any field.
     */
    private var configView: ProfilePresenter.ConfigProfileView? = null
    private var user: ProfilePresenter.User? = null

    private lateinit var presenter: ProfilePresenter

    /**
     * True while one field's ViewFlipper shows its input view. Opening a field sets it, and
     * cancel, closeEdit and requestSms clear it.
     */
    private var isEditing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val application = (application as MobAppsApplication)
        // The activity passes itself as the presenter's view, so every presenter callback comes
        // back to the overrides below.
        presenter = ProfilePresenter(this, application.config, AppRoomDatabase.getInstance(application),
                application.dataManager)
        initViews()
    }

    private fun initViews() {
        Glide.with(this).load(R.drawable.photo_perfil).circleCrop().into(findViewById<ImageView>(R.id.profilePhoto))

        findViewById<AppCompatImageView>(R.id.moreProfileButton)
                .setOnClickListener { showMenu(findViewById(R.id.moreProfileButton)) }
        findViewById<AppCompatImageView>(R.id.backProfileButton).setOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(R.id.takePhotoIcon).setOnClickListener {
            takePhotoRequest = true
            startActivityForResult(Intent(this, PhotoActivity::class.java), PHOTO_REQUEST_CODE)
        }

        findViewById<TextInputEditText>(R.id.txtInputPhone)
                .addTextChangedListener(Mask.insert(findViewById<TextInputEditText>(R.id.txtInputPhone), ""))
        // The hint is shown only while the field has focus and is cleared when focus leaves. The
        // email field below follows the same pattern.
        findViewById<TextInputEditText>(R.id.txtInputPhone).setOnFocusChangeListener { _, hasFocus ->
            findViewById<TextInputEditText>(R.id.txtInputPhone)
                    .hint = if (hasFocus) getString(R.string.sign_up_type_your_phone_number_hint) else ""
        }
        findViewById<AppCompatImageView>(R.id.phoneIconEdit).setOnClickListener {
            checkConditionsForOpenEdit(findViewById<ViewFlipper>(R.id.phoneLayout))
        }
        findViewById<AppCompatImageView>(R.id.phoneIconCancel).setOnClickListener {
            findViewById<TextInputEditText>(R.id.txtInputPhone).setText("")
            closeEdition(findViewById(R.id.phoneLayout))
        }
        findViewById<AppCompatImageView>(R.id.phoneIconConfirm).setOnClickListener {
            findViewById<TextInputLayout>(R.id.txtLayoutPhone).isErrorEnabled = false
            showLoading()
            // The TextInputLayout id tells the presenter which field changed, and closeEdit and
            // showFieldError later use the same id. The phone is unmasked before it is sent, but
            // the email below is sent as typed.
            presenter.updateField(findViewById<TextInputLayout>(R.id.txtLayoutPhone).id,
                    Mask.unmask(findViewById<TextInputEditText>(R.id.txtInputPhone).text.toString()))
        }
        findViewById<TextInputEditText>(R.id.txtInputEmail).setOnFocusChangeListener { _, hasFocus ->
            findViewById<TextInputEditText>(R.id.txtInputEmail)
                    .hint = if (hasFocus) getString(R.string.sign_up_type_your_email_hint) else ""
        }
        findViewById<AppCompatImageView>(R.id.emailIconConfirm).setOnClickListener {
            findViewById<TextInputLayout>(R.id.txtLayoutEmail).isErrorEnabled = false
            showLoading()
            presenter.updateField(findViewById<TextInputLayout>(R.id.txtLayoutEmail).id,
                    findViewById<TextInputEditText>(R.id.txtInputEmail).text.toString())
        }
        findViewById<AppCompatImageView>(R.id.emailIconCancel).setOnClickListener {
            findViewById<TextInputEditText>(R.id.txtInputEmail).setText("")
            closeEdition(findViewById(R.id.emailLayout))
        }
        findViewById<AppCompatImageView>(R.id.emailIconEdit).setOnClickListener {
            checkConditionsForOpenEdit(findViewById<ViewFlipper>(R.id.emailLayout))
        }
        findViewById<AppCompatImageView>(R.id.genderIconEdit).setOnClickListener {
            // Gender can only be edited while it has not been informed yet
            if (!user?.gender.isNullOrEmpty()) return@setOnClickListener
            // checkConditionsForOpenEdit may refuse to open the field, so isEditing is checked
            // again before the dropdown is set up.
            if (!isEditing) {
                checkConditionsForOpenEdit(findViewById<ViewFlipper>(R.id.genderLayout))
                if (isEditing) {
                    // A null keyListener blocks keyboard input, so the value can only be picked
                    // from the adapter's list.
                    findViewById<AutoCompleteTextView>(R.id.txtInputGenders).keyListener = null
                    findViewById<AutoCompleteTextView>(R.id.txtInputGenders)
                            .setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, Client.genders()))
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.genderIconCancel).setOnClickListener {
            findViewById<AutoCompleteTextView>(R.id.txtInputGenders).setText("")
            closeEdition(findViewById<ViewFlipper>(R.id.genderLayout))
        }
        findViewById<AppCompatImageView>(R.id.genderIconConfirm).setOnClickListener {
            findViewById<TextInputLayout>(R.id.txtLayoutGenders).isErrorEnabled = false
            showLoading()
            presenter.updateField(findViewById<TextInputLayout>(R.id.txtLayoutGenders).id,
                    findViewById<AutoCompleteTextView>(R.id.txtInputGenders).text.toString())
        }
        // Works like the gender field, but the choices are the two visibility strings. Confirm
        // sends the chosen label text, not a boolean.
        findViewById<AppCompatImageView>(R.id.phoneVisibleIconEdit).setOnClickListener {
            if (!isEditing) {
                checkConditionsForOpenEdit(findViewById<ViewFlipper>(R.id.phoneVisibilityLayout))
                if (isEditing) {
                    findViewById<AutoCompleteTextView>(R.id.txtInputPhoneVisible).keyListener = null
                    findViewById<AutoCompleteTextView>(R.id.txtInputPhoneVisible)
                            .setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf(
                                    getString(R.string.activity_profile_phone_visibility_on),
                                    getString(R.string.activity_profile_phone_visibility_off)
                            )))
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.phoneVisibleIconCancel).setOnClickListener {
            findViewById<AutoCompleteTextView>(R.id.txtInputPhoneVisible).setText("")
            closeEdition(findViewById<ViewFlipper>(R.id.phoneVisibilityLayout))
        }
        findViewById<AppCompatImageView>(R.id.phoneVisibleIconConfirm).setOnClickListener {
            findViewById<TextInputLayout>(R.id.txtLayoutPhoneVisible).isErrorEnabled = false
            showLoading()
            presenter.updateField(findViewById<TextInputLayout>(R.id.txtLayoutPhoneVisible).id,
                    findViewById<AutoCompleteTextView>(R.id.txtInputPhoneVisible).text.toString())
        }

        // The loading overlay starts hidden. On API 21 and lower it is also moved to the front of
        // its parent's child order, so it draws above its siblings when shown.
        findViewById<RelativeLayout>(R.id.containerLoadingProfile)?.apply {
            hide()
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                this.bringToFront()
            }
        }
        findViewById<TextView>(R.id.txtVersionName).text = getString(R.string.version_number, BuildConfig.VERSION_NAME)
    }

    // Opens a field for edition only when no other edit is running and the profile is editable
    private fun checkConditionsForOpenEdit(fieldLayout: ViewFlipper?) {
        // Refuses when another field is already open, and also when configView is null or
        // read-only. In every one of these cases the same "edit in progress" toast is shown.
        if (isEditing || !(this.configView?.isReadOnly() == false)) {
            Toast.makeText(this, R.string.activity_profile_edit_in_progress_message, Toast.LENGTH_LONG).show()
        } else {
            isEditing = true
            // Opening and closing each move the flipper one step, so every open must be matched by
            // exactly one close (cancel, closeEdit or requestSms). Otherwise the field's display
            // and input views get out of step.
            fieldLayout?.showNext()
        }
    }

    /**
     * The user-cancel path: it closes the field locally and does not call the presenter. Callers
     * clear the input text first, so the next open starts empty.
     */
    private fun closeEdition(view: ViewFlipper?) {
        isEditing = false
        view?.showNext()
        AppUtils.hideKeyboard(this)
        Toast.makeText(this, R.string.activity_profile_edit_cancel_message, Toast.LENGTH_LONG).show()
    }

    /**
     * Along with showFieldError, this is one of the callbacks that ends the loading state started
     * by a confirm button.
     */
    override fun showMessage(messageId: Int) {
        AppUtils.hideKeyboard(this)
        Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show()
        hideLoading()
    }

    /**
     * Maps the TextInputLayout id that was sent to updateField back to its ViewFlipper. For an
     * unknown id, only isEditing is cleared. This method does not hide the loading overlay.
     */
    override fun closeEdit(field: Int) {
        isEditing = false
        when (field) {
            R.id.txtLayoutEmail -> findViewById<ViewFlipper>(R.id.emailLayout).showNext()
            R.id.txtLayoutPhone -> findViewById<ViewFlipper>(R.id.phoneLayout).showNext()
            R.id.txtLayoutGenders -> findViewById<ViewFlipper>(R.id.genderLayout).showNext()
            R.id.txtLayoutPhoneVisible -> findViewById<ViewFlipper>(R.id.phoneVisibilityLayout).showNext()
        }
    }

    override fun configView(configView: ProfilePresenter.ConfigProfileView) {
        // In read-only mode every edit icon and the photo icon are hidden.
        // checkConditionsForOpenEdit also rejects edits while read-only.
        if (configView.isReadOnly()) {
            findViewById<View>(R.id.genderIconEdit).hide()
            findViewById<View>(R.id.phoneIconEdit).hide()
            findViewById<View>(R.id.emailIconEdit).hide()
            findViewById<View>(R.id.phoneVisibleIconEdit).hide()
            findViewById<View>(R.id.takePhotoIcon).hide()
        }
        if (!configView.isGenderEnabled()) {
            // Hiding the gender flipper also turns off the gender section of showUserData, which
            // runs only while this layout is visible.
            findViewById<ViewFlipper>(R.id.genderLayout).hide()
        }
        this.configView = configView
    }

    override fun showFieldError(viewId: Int, messageId: Int) {
        hideLoading()
        // viewId is the TextInputLayout id that was sent to updateField. The confirm buttons
        // cleared the error flag before sending, so a new error replaces the previous one.
        findViewById<TextInputLayout>(viewId)?.apply {
            this.error = getString(messageId)
        }
    }

    private fun hideLoading() {
        findViewById<RelativeLayout>(R.id.containerLoadingProfile)?.apply {
            hide()
            // Clears the not-touchable flag that showLoading set on the window, so the screen
            // takes touches again.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun showLoading() {
        findViewById<RelativeLayout>(R.id.containerLoadingProfile)?.apply {
            show()
            // While the overlay is up, the window ignores all touches, so no second edit or back
            // press can start until hideLoading runs.
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun showUserData(user: ProfilePresenter.User) {
        this.user = user
        Log.d(TAG, "showUserData: data:" + user)

        // Glide throws when a load is started for a destroyed activity, so the load is skipped
        // when the activity is finishing or destroyed.
        if (!takePhotoRequest && !(isDestroyed || isFinishing)) {
            if (user.photo.isNullOrBlank()) {
                Glide.with(this).load(R.drawable.photo_perfil).circleCrop()
                        .into(findViewById<ImageView>(R.id.profilePhoto))
            } else {
                Glide.with(this)
                        .load(user.photo)
                        .circleCrop()
                        .placeholder(R.drawable.photo_perfil)
                        .into(findViewById<ImageView>(R.id.profilePhoto))
            }
        }

        // Shows only the text before the first space. For example, "Ana Maria Souza" becomes
        // "Ana", and a null name becomes "".
        findViewById<TextView>(R.id.userName).text = user.name?.split(" ")?.get(0) ?: ""

        findViewById<TextView>(R.id.phoneText).text = Formatter.format(user.phone)
        // Only the part of the email before the first "@" is displayed.
        findViewById<TextView>(R.id.emailText).text = Formatter.format(user.email).split("@")[0]
        findViewById<TextView>(R.id.phoneVisibilityText).text = getString(if (user.phoneVisible)
            R.string.activity_profile_phone_visibility_on
        else
            R.string.activity_profile_phone_visibility_off)

        // Runs only when configView has left the gender layout visible.
        if (findViewById<ViewFlipper>(R.id.genderLayout).visibility == View.VISIBLE) {
            // With no gender set, the label uses the "not informed" wording built around the
            // gender label. Otherwise it is the plain gender label.
            findViewById<TextView>(R.id.genderLabel).setText(if (user.gender.isNullOrEmpty())
                getString(R.string.activity_profile_input_not_inform_label,
                        getString(R.string.activity_profile_gender_label))
            else
                getString(R.string.activity_profile_gender_label))
            val genderText = Formatter.format(user.gender?.trim())
            findViewById<TextView>(R.id.genderText).text = if (genderText.isEmpty()) {
                getString(R.string.activity_profile_field_not_informed)
            } else {
                // Once a gender is shown, its edit icon is hidden. Together with the guard in the
                // gender edit listener, this lets the gender be set only once.
                findViewById<AppCompatImageView>(R.id.genderIconEdit).hide()
                genderText
            }
        }
    }

    private fun showMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.menuInflater.inflate(R.menu.menu_profile, popup.menu)
        popup.show()
        // Every menu item click counts as handled, but only the logout item does anything.
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.logoutMenuProfile) presenter.logout()
            return@setOnMenuItemClickListener true
        }
    }

    /**
     * Called by the presenter when a new phone number needs confirmation. It flips the phone field
     * back to its display view and clears isEditing before launching SmsActivity. The verified
     * number comes back in the SMS branch of onActivityResult.
     */
    override fun requestSms(phone: String) {
        findViewById<ViewFlipper>(R.id.phoneLayout)?.showNext()
        isEditing = false
        startActivityForResult(SmsActivity.getIntent(this, phone, "profile"), SMS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                showLoading()
                // The picked image arrives as a byte array under "result". It is shown right away
                // and then uploaded through presenter.updatePhoto. If the extra is missing,
                // nothing runs after showLoading.
                data.getByteArrayExtra("result")?.let {
                    if (!isFinishing && !isDestroyed) {
                        Glide.with(this).asBitmap().load(it).circleCrop()
                                .placeholder(R.drawable.icon_user_anominos).into(findViewById<ImageView>(R.id.profilePhoto))
                    }
                    presenter.updatePhoto(it)
                }
            } else {
                hideLoading()
                // A cancel shows the edit-cancel message, and any other failure shows the photo
                // error message.
                Toast.makeText(this, getString(if (resultCode == Activity.RESULT_CANCELED) R.string.activity_profile_edit_cancel_message else R.string.activity_profile_photo_error), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == SMS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                showLoading()
                // The phone number confirmed by SmsActivity is unmasked before it is passed to
                // updatePhone.
                val phone = Mask.unmask(data.getStringExtra(SmsActivity.PHONE_ARG))
                presenter.updatePhone(phone = phone)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                hideLoading()
                Toast.makeText(this, getString(R.string.activity_profile_edit_cancel_message), Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the same key that onRestoreInstanceState reads.
        outState.putBoolean("takePhotoRequest", takePhotoRequest)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        takePhotoRequest = savedInstanceState.getBoolean("takePhotoRequest", false)
    }

    companion object {

        /**
         * The two request codes must stay different, because onActivityResult tells the photo
         * result from the SMS result only by this value.
         */
        private const val SMS_REQUEST_CODE = 124
        private const val PHOTO_REQUEST_CODE = 123
        private const val TAG = "ProfileActivity"
    }
}
