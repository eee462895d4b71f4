/*
 * Builds the account screen in Compose from the current user, read once in onCreate, and sends
 * each row to its own flow. The email row starts the email change for a result, the phone row asks
 * for a number and hands it to UserSettingViewModel, the picture row picks an image to upload, and
 * the region row opens a searchable popup whose pick is saved at once. View model results come
 * back through render, which opens, reuses or closes the single code dialog kept in codeDialog and
 * shows a toast for each failure. email and phoneNumber are Compose state, so an update from
 * either flow redraws its row.
 */
package com.brabefen.luna.ui.settings.user.userSettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.analytics.userSetting.UserSettingAnalytic
import com.brabefen.luna.analytics.userSetting.model.UpdateEmailPageEvents
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.ui.settings.user.linkedAccount.LinkedAccountActivity
import com.brabefen.luna.ui.settings.user.password.UpdatePasswordActivity
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.VerifyEmailActivity
import com.brabefen.luna.utils.phone.CountryCodeUtils
import com.brabefen.luna.ui.dialogHelper.ChangePhoneNumVerificationCodeDialogHelper
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.PhoneNumberUtil
import android.text.InputType
import android.widget.Toast
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionRegionPopup
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.schedulers.Schedulers
import org.slf4j.LoggerFactory

/**
 * The signed-in user's account: name, email (its row changes it), phone number and region, with the
 * linked accounts and the password change. Opened with
 * [createIntent]'s selectRegion set, it starts on the region list, as the home screen's
 * "set your region" prompt asks. A new phone number is checked with a code sent to it; a picked
 * picture becomes the profile picture.
 */
@AndroidEntryPoint
class UserSettingsActivity : ComponentActivity() {

    companion object {
        private val LOG = LoggerFactory.getLogger(UserSettingsActivity::class.java)
        /**
         * Written by createIntent and read once in onCreate as the popup's starting state.
         */
        private const val EXTRA_SELECT_REGION = "extra:select_region"

        @JvmStatic
        fun createIntent(context: Context, selectRegion: Boolean): Intent =
            Intent(context, UserSettingsActivity::class.java).putExtra(EXTRA_SELECT_REGION, selectRegion)
    }

    /** The email shown: the account's, then the one a finished email change verified. */
    private var email by mutableStateOf("")

    /** The phone number shown: the account's, then the one a checked code made the account's. */
    private var phoneNumber by mutableStateOf("")

    /**
     * Scoped to the activity, so it outlives a rotation along with its kept step tokens.
     */
    private val viewModel: UserSettingViewModel by viewModels()

    /**
     * The code dialog of the number being changed. Null means the next successful send builds a
     * new one; it is cleared when a new number is asked for and when a number is verified.
     */
    private var codeDialog: ChangePhoneNumVerificationCodeDialogHelper? = null

    /**
     * GetContent gives null when the user backs out of the picker, so only a real pick starts an
     * upload.
     */
    private val pickPicture = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadPicture(this, uri)
    }

    /**
     * Both a success result and a non-empty verified email are needed. A cancel, or a missing or
     * empty extra, leaves the shown email as it was.
     */
    private val updateEmail = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val verified = result.data?.getStringExtra(VerifyEmailActivity.EMAIL_VERIFIED)
        if (result.resultCode == RESULT_OK && !verified.isNullOrEmpty()) email = verified
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user is read once. The name row and the initial region come from this snapshot, and
        // a signed-out user gives empty fields.
        val user = User.currentUser()
        email = user?.email.orEmpty()
        phoneNumber = user?.phoneNumber.orEmpty()
        // Observed with the activity as owner, so render runs only while it is at least started
        // and stops when it is destroyed.
        viewModel.result.observe(this, ::render)
        // Loaded once outside setContent, so recomposition does not read the country list again.
        val countries = CountryCodeUtils.getAllCounties(this)
        setContent {
            MainTheme {
                // Saveable, so the picked region survives recreation instead of falling back to
                // the user's stored one.
                var region by rememberSaveable { mutableStateOf(user?.region.orEmpty()) }
                // The extra only sets the starting value. After a rotation the saved value wins,
                // so a popup the user closed stays closed.
                var selectingRegion by rememberSaveable { mutableStateOf(intent.getBooleanExtra(EXTRA_SELECT_REGION, false)) }
                Column {
                    PelneTroTopBar(title = stringResource(R.string.user_settings_title), navIcon = Icons.ARROW_LEFT.resId, onNavClick = ::finish)
                    // Null parts are skipped: only a first name gives that name alone, and neither
                    // gives an empty row title.
                    val name = listOfNotNull(user?.firstName, user?.lastName).joinToString(" ")
                    PelneTroListItem(title = stringResource(R.string.user_settings_name), trailingTitle = name)
                    PelneTroListItem(
                        title = stringResource(R.string.user_settings_email),
                        trailingTitle = email,
                        onClick = {
                            UserSettingAnalytic.log(UpdateEmailPageEvents.ClickUpdateEmail)
                            updateEmail.launch(VerifyEmailActivity.createIntent(this@UserSettingsActivity, email))
                        },
                    )
                    // The current region is handed on so numbers typed without a country code can
                    // still be read.
                    PelneTroListItem(
                        title = stringResource(R.string.phone_number),
                        trailingTitle = phoneNumber,
                        onClick = { askPhoneNumber(region) },
                    )
                    PelneTroListItem(
                        title = stringResource(R.string.settings_pick_photo_option),
                        onClick = { pickPicture.launch("image/*") },
                    )
                    // Shows the country's name for the code; a code missing from the list is shown
                    // as it is.
                    PelneTroListItem(
                        title = stringResource(R.string.user_settings_region),
                        trailingTitle = countries.firstOrNull { it.code == region }?.name ?: region,
                        onClick = { selectingRegion = true },
                    )
                    PelneTroListItem(
                        title = stringResource(R.string.user_settings_linked_accounts),
                        onClick = { startActivity(LinkedAccountActivity.createIntent(this@UserSettingsActivity)) },
                    )
                    PelneTroListItem(
                        title = stringResource(R.string.user_settings_password),
                        onClick = { startActivity(UpdatePasswordActivity.navigateToVerifyPasswordScreen(this@UserSettingsActivity)) },
                    )
                }
                // The pick is matched back to a country by its name. If two names were equal, the
                // first country in the list would win.
                if (selectingRegion) {
                    PelneTroSelectionRegionPopup(
                        title = stringResource(R.string.user_settings_region),
                        placeholder = stringResource(R.string.user_settings_region_search),
                        selectedItem = countries.firstOrNull { it.code == region }?.name,
                        stringItems = countries.map { it.name },
                        onStringItemClick = { picked ->
                            countries.firstOrNull { it.name == picked }?.let {
                                // The state changes first so the row redraws, then the code is
                                // saved on the user and sent to the cloud.
                                region = it.code
                                saveRegion(user, it.code)
                            }
                            selectingRegion = false
                        },
                        onDismiss = { selectingRegion = false },
                    )
                }
            }
        }
    }

    /** The new number, read in the account's region unless it starts with its country code. */
    private fun askPhoneNumber(region: String) {
        // Prefilled with the number shown now.
        MaterialDialog.Builder(this)
            .title(R.string.phone_number)
            .inputType(InputType.TYPE_CLASS_PHONE)
            .input(getString(R.string.placeholder_phone_number), phoneNumber) { _, input ->
                val number = try {
                    // With no region, only numbers that start with a country code, such as a
                    // leading +, can be read. A number written in local form throws here.
                    PhoneNumberUtil.getInstance().parse(input.toString(), region.ifEmpty { null })
                } catch (e: Exception) {
                    // An unreadable input becomes null, and the view model gets it that way.
                    null
                }
                // The old dialog's callbacks hold the previous number, so it is dropped and the
                // next successful send builds one for the new number.
                codeDialog = null
                viewModel.setPhoneNumber(number)
            }
            .show()
    }

    /**
     * Turns each view model result into dialog changes, the shown number, or a toast.
     */
    private fun render(result: ViewModelResult<UserSettingViewModel.ViewState>) {
        when (result) {
            is ViewModelResult.Success -> when (val state = result.value) {
                is UserSettingViewModel.ViewState.SendPhoneCodeSuccess -> {
                    // A resend reuses the open dialog instead of stacking a second one. Its
                    // callbacks hold the number of the state that first built it, which
                    // codeDialog's clearing keeps equal to the current number.
                    val dialog = codeDialog ?: ChangePhoneNumVerificationCodeDialogHelper(
                        this,
                        this,
                        { code -> viewModel.validatePhoneCode(state.phoneNumber, code) },
                        { viewModel.resendPhoneCode(state.phoneNumber) },
                    ).also { codeDialog = it }
                    // Zero seconds after a fresh send, so the dialog's resend countdown starts
                    // from the beginning.
                    dialog.showVerificationCodeDialog(state.elapsedSeconds)
                }
                is UserSettingViewModel.ViewState.PhoneNumberVerified -> {
                    // The accepted code closes and forgets the dialog, then the row shows the new
                    // number.
                    codeDialog?.dismissVerificationCodeDialog()
                    codeDialog = null
                    phoneNumber = state.phoneNumber
                }
                else -> LOG.debug("Account settings: {}", state)
            }
            is ViewModelResult.Failure -> {
                // The failure's tag chooses the text. Any tag not listed, such as
                // UPLOAD_PHOTO_ERROR, gets the picture error text.
                val message = when (result.tag) {
                    UserSettingViewModel.UserSettingException.USER_PHONE_IS_EMPTY -> R.string.error_invalid_phone_number
                    UserSettingViewModel.UserSettingException.SEND_PHONE_CODE_ERROR -> R.string.sending_phone_error_msg
                    UserSettingViewModel.UserSettingException.PHONE_CODE_INVALID -> R.string.pincode_invalid
                    else -> R.string.error_text_picture
                }
                // A failed send turns resend back on in an open dialog, so the user can try again.
                if (result.tag == UserSettingViewModel.UserSettingException.SEND_PHONE_CODE_ERROR) codeDialog?.setResendEnabled()
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
            is ViewModelResult.Processing -> LOG.debug("Account settings: {}", result.tag)
        }
    }

    /** Keeps the region on the user and sends it to the cloud. */
    private fun saveRegion(user: User?, code: String) {
        // The in-memory user changes whatever the server answers; a failed save is only logged.
        user?.region = code
        // Runs on the io scheduler and its subscription is not kept, so the call goes on after the
        // activity finishes.
        BrabeFenAPIRestAdapter.getAPI().updateUser(JsonObject().apply { addProperty("region", code) })
            .subscribeOn(Schedulers.io())
            .subscribe({}, { LOG.error("The region could not be saved", it) })
    }
}
