/*
 * Screen where the user enters a verification code after picking a login type. It reads the login
 * type, identifier and country code from its launching intent and passes them to
 * ThirdPartyAccountLoginViewModel, then asks for a code to be sent as soon as it opens. Entering a
 * full pin, tapping submit, tapping resend and tapping the validation text each become view-model
 * calls, and every outcome returns through the single viewState observer set up in onCreate.
 * Failures are sorted by PolyAuthException subtype, Processing shows the spinner by tag, and
 * Success values go to renderViewState, which on LoginSuccess moves to the keychain screen.
 */
package com.brabefen.luna.ui.firstRun.thirdparty

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.CycleInterpolator

import androidx.activity.ComponentActivity
import androidx.activity.viewModels

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityCredentialValidateV2Binding
import com.brabefen.luna.model.FcmTokenInfo
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.system.notifications.TokenRegistrationWorker
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.firstRun.thirdparty.model.PolyAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.viewmodel.ThirdPartyAccountLoginViewModel
import com.brabefen.luna.ui.firstRun.thirdparty.viewmodel.ThirdPartyAccountLoginViewModel.ViewState
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.libextensions.Lunabar
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog

import dagger.hilt.android.AndroidEntryPoint

import org.slf4j.LoggerFactory

@AndroidEntryPoint
@Deprecated(message = "Starting from version 2024.11.0, please use the file located in \"com.brabefen.luna.onboard\" for related features.")
class CredentialValidateV2Activity : ComponentActivity() {
    /**
     * Inflated in onCreate before any listener or observer is set, and every view access below
     * goes through it.
     */
    private lateinit var binding: ActivityCredentialValidateV2Binding
    private val viewModel: ThirdPartyAccountLoginViewModel by viewModels()
    /**
     * Set from EXTRA_TYPE in onCreate. If that extra is missing, the activity finishes without
     * setting it.
     */
    private lateinit var loginType: LoginType
    /**
     * Built on the first too-many-messages failure and then reused, so later failures show the
     * same dialog instead of stacking new ones. It is dismissed in onDestroy.
     */
    private var dialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCredentialValidateV2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.textHeaderTitle.text = getString(R.string.login_title)
        binding.iconLeft.setOnClickListener {
            onBackPressed()
        }

        binding.credentialValidateTextfield.setOnPinEnteredListener {
            submitPin()
        }

        binding.credentialValidateSubmitButtonContainer.setOnClickListener {
            submitPin()
        }
        binding.credentialValidateResendButtonContainer.setOnClickListener {
            resendCode()
        }

        binding.validationText.setOnClickListener {
            resendCode()
        }

        // A missing login type ends the screen. The return skips the view-model setup and the
        // observer below, so no code request is sent.
        intent.getSerializableExtra(EXTRA_TYPE)?.let {
            loginType = it as LoginType
        } ?: kotlin.run {
            logger.error("LoginType is null")
            finish()
            return
        }
        viewModel.getTypeAndTypeStr(this, loginType,
            intent.getStringExtra(EXTRA_ID),
            intent.getStringExtra(EXTRA_COUNTRY_CODE_STR))
        // The first code request passes LoginType.WECHAT whatever loginType holds. resendCode does
        // the same.
        viewModel.sendValidation(LoginType.WECHAT)
        // The observer is bound to this activity's lifecycle. Results are delivered only while the
        // activity is started, and the observer is removed when it is destroyed.
        viewModel.viewState.observe(this) { result ->
            when (result) {
                is ViewModelResult.Failure -> {
                    logger.error("get view state fail: ${result.error}")
                    // Each handled failure hides the spinner that a Processing result made
                    // visible. The last branch only logs, so for any other cause the spinner keeps
                    // its current state.
                    if (result.cause is PolyAuthException.ValidationPhoneMessageTooMany) {
                        binding.credentialValidateSpinner.visibility = View.INVISIBLE
                        showErrorDialog()
                    } else if (result.cause is PolyAuthException.SendFailException) {
                        binding.credentialValidateSpinner.visibility = View.INVISIBLE
                        // Failure to send shows a message whose retry action goes back through
                        // resendCode.
                        Lunabar.with(binding.coordinatorLayoutA)
                            .message(R.string.unable_to_send_validate)
                            .duration(0)
                            .action(this.getString(R.string.retry)) {
                                resendCode()
                            }
                            .show()
                    } else if (result.cause is PolyAuthException.ValidateCodeErrorException) {
                        binding.credentialValidateSpinner.visibility = View.INVISIBLE
                        showMessage(getString(R.string.authentication_error))
                    } else {
                        logger.error("get view state other fail")
                    }
                }
                is ViewModelResult.Processing -> {
                    logger.info("view model is processing")
                    showSpinnerForTag(result.tag)
                }
                is ViewModelResult.Success -> {
                    // Success carries an untyped value that is cast to ViewState. A value of any
                    // other type throws ClassCastException here.
                    renderViewState(result.value as ViewState)
                }
            }
        }
    }

    private fun showPinError() {
        logger.warn("User input invalid pin - {}", binding.credentialValidateTextfield.text.toString())
        // Shakes the field. A 15-pixel offset run through CycleInterpolator(5f) over 750 ms swings
        // five times and ends back at its start, because the sine curve returns to zero. The field
        // is cleared only when the animation ends, so the wrong pin stays visible during the
        // shake.
        binding.credentialValidateTextfield.animate()
            .translationXBy(15f)
            .setInterpolator(CycleInterpolator(5f))
            .setDuration(750)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.credentialValidateTextfield.clearText()
                }
            })
            .start()
    }

    private fun submitPin() {
        // Sends whatever the field holds, so the submit button can send a partial pin. The view
        // model judges it and answers through viewState.
        val submittedPin = binding.credentialValidateTextfield.text.toString()
        viewModel.validateWrap(submittedPin, loginType)
    }

    private fun resendCode() {
        viewModel.sendValidation(LoginType.WECHAT)
    }

    fun showMessage(msg: String) {
        Lunabar.with(binding.coordinatorLayoutA)
            .message(msg)
            .duration(0)
            .show()
    }

    fun showSpinnerForTag(tag: Any?) {
        // Only the tags "setValidationV1" and "setValidateV2" show the spinner. Any other tag,
        // including null, leaves it unchanged.
        when (tag) {
            "setValidationV1" -> {
                binding.credentialValidateSpinner.visibility = View.VISIBLE
            }
            "setValidateV2" -> {
                binding.credentialValidateSpinner.visibility = View.VISIBLE
            }
        }
    }

    fun renderViewState(value: ViewState) {
        // LoginSuccess is tested by equality before the when. It clears the back stack into the
        // keychain screen, queues token registration with a null token and SIGN_IN, and finishes
        // this screen.
        if (value == ViewState.LoginSuccess) {
            binding.credentialValidateSpinner.visibility = View.INVISIBLE
            LunaIntents.clearStackAndStartKeychainActivity(this)
            WorkRequestSubmitter.submit(
                TokenRegistrationWorker.createRequest(
                    FcmTokenInfo(null, TokenRegistrationWorker.DEBUG_FCM.SIGN_IN)
                )
            )
            finish()
        } else {
            when (value) {
                is ViewState.LoginTypeTipStr -> {
                    binding.credentialValidateTopTip.text = value.mCharSequence
                    // All three visibilities follow one flag. When isShowValidationSms is true,
                    // the SMS view shows and the didn't-receive text and resend button hide. When
                    // it is false, the reverse holds.
                    binding.validationSms.visibility = if (value.isShowValidationSms) View.VISIBLE else View.GONE
                    binding.credentialValidateDidntRecieve.visibility = if (!value.isShowValidationSms) View.VISIBLE else View.GONE
                    binding.credentialValidateResendButtonContainer.visibility = if (value.isShowValidationSms) View.GONE else View.VISIBLE
                }
                ViewState.ValidationSuccessViewState -> {
                    binding.credentialValidateSpinner.visibility = View.INVISIBLE
                    showMessage(getString(R.string.authentication_success))
                }
                ViewState.CodeStrError -> {
                    binding.credentialValidateSpinner.visibility = View.INVISIBLE
                    showPinError()
                    showMessage(getString(R.string.pincode_invalid))
                }
                is ViewState.CodeTimerSuccess-> {
                    // Each tick writes the remaining seconds and disables validationText, so
                    // tapping it cannot resend until CancelCodeTimer enables it again.
                    binding.validationCountdown.text = getString(R.string.seconds_reset, value.time)
                    binding.validationText.isEnabled = false
                }
                is ViewState.CancelCodeTimer-> {
                    binding.validationCountdown.text = ""
                    binding.validationText.isEnabled = true
                }
                else -> {
                    logger.debug("other viewmodel type, $value")
                }
            }
        }
    }

    fun showErrorDialog() {
        // The null check keeps one dialog instance. It is not cancelable, so only its OK button
        // closes it.
        if ( dialog == null ) {
            dialog = MaterialDialog.Builder(this)
                .title(com.brabefen.luna.R.string.set_new_password_first_step_dialog_error_title)
                .content(com.brabefen.luna.R.string.set_new_password_first_step_dialog_error_content)
                .positiveText(com.brabefen.luna.R.string.ok)
                .cancelable(false)
                .build()
        }

        dialog?.show()
    }

    override fun onDestroy() {
        // Asks the view model to cancel its code timer and dismisses any open dialog before the
        // superclass destroys the activity.
        viewModel.cancelCodeTimer()
        dialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        @JvmField
        val logger = LoggerFactory.getLogger(CredentialValidateV2Activity::class.java.simpleName)

        /**
         * These keys are shared by getIntent and onCreate, so both sides read and write the same
         * extras.
         */
        private const val EXTRA_TYPE = "credentialValidate:type"
        private const val EXTRA_ID = "credentialValidate:id"
        private const val EXTRA_COUNTRY_CODE_STR = "credentialValidate:countryCodeStr"

        @JvmStatic
        fun getIntent(activity: Activity, loginType: LoginType, identifier: String?, countryCodeStr: String?): Intent {
            // LoginType is stored as a Serializable extra, which onCreate reads back with
            // getSerializableExtra. The identifier and country code may be null, and they go to
            // the view model as they are.
            return Intent(activity, CredentialValidateV2Activity::class.java)
                .apply {
                    putExtra(EXTRA_TYPE, loginType)
                    putExtra(EXTRA_ID, identifier)
                    putExtra(EXTRA_COUNTRY_CODE_STR, countryCodeStr)
                }
        }
    }
}
