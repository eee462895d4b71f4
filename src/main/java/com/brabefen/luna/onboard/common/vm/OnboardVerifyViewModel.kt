/*
 * Drives the one-time-code screen through a single OTPUiState flow. Typing fills the digit boxes,
 * and filling the last empty one starts doValidation, which sends the joined code to the cloud
 * with the current stepToken. resendSMS asks for a new code and swaps in the new stepToken, so
 * later checks use it. Both run on the IO dispatcher and report back only by updating the state:
 * an in-flight flag first, then a oneTimeEvent or an alert flag, which the screen clears through
 * the reset and dismiss methods. Failures from either request go through onFailure, which maps the
 * HTTP status to the alert shown.
 */
package com.brabefen.luna.onboard.common.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.dto.OnboardResendType
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * The code sent to a phone number during sign-up, sign-in, password reset or third-party sign-in:
 * the digits typed, checking them with the cloud under the step's token, and sending the code again.
 */
@HiltViewModel(assistedFactory = OnboardVerifyViewModelFactory::class)
class OnboardVerifyViewModel @AssistedInject constructor(
    @Assisted("stepToken") private var stepToken: String,
    @Assisted("identifier") private val identifier: String,
    @Assisted("showFrequentOperation") showFrequentOperation: Boolean,
    @Assisted("requireRecaptcha") private val requireRecaptcha: Boolean,
    @Assisted private val flowType: OnboardFlowType,
    private val userSettingRepository: UserSettingRepository,
    private val userRepository: UserRepository,
    private val recaptchaHelper: RecaptchaHelper,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /** What the screen does once, after a check: go on with the step token it gives. */
    sealed class OneTimeEvent {
        /**
         * The code was accepted; carries the step token for the next step.
         */
        data class PhoneVerified(val stepToken: String) : OneTimeEvent()
        /** The number belongs to an account already: the user signs in to it. */
        data class NavigateWelcomeBack(val stepToken: String) : OneTimeEvent()
        /**
         * Raised on a 409 during third-party sign-in; it carries no token.
         */
        object NavigateAccountExists : OneTimeEvent()
    }

    /**
     * Starts with CODE_LENGTH empty boxes and with the frequent-operation alert as passed in.
     */
    private val mutableUiState = MutableStateFlow(OTPUiState(isShowFrequentOperation = showFrequentOperation))
    val uiState: StateFlow<OTPUiState> = mutableUiState.asStateFlow()

    /** Sets the digit of box [index]; the code is checked once every box holds one. */
    fun updateCode(index: Int, code: String) {
        // The list is copied from the current value; index must lie from 0 to CODE_LENGTH - 1, or
        // this throws IndexOutOfBoundsException.
        val digits = mutableUiState.value.stringList.toMutableList().also { it[index] = code }
        // Any new digit clears the incorrect-code alert.
        mutableUiState.update { it.copy(stringList = digits, incorrectVerifyCode = false) }
        // Example: filling the sixth box after the other five starts a check. Clearing a box never
        // does.
        if (digits.all { it.isNotEmpty() }) doValidation()
    }

    fun doValidation() {
        val state = mutableUiState.value
        // Ignores a second call while a check runs, and a call made before every box is filled.
        if (state.verifying || state.stringList.any { it.isEmpty() }) return
        // Set before the launch, so a call arriving after this point stops at the guard above.
        mutableUiState.update { it.copy(verifying = true) }
        viewModelScope.launch(dispatcher) {
            // Uses the snapshot taken before the launch; boxes "1" through "6" give "123456".
            val code = state.stringList.joinToString("")
            when (val result = userSettingRepository.validateCode(stepToken, IdentifierType.PHONE.type, identifier, code)) {
                is AuResult.Success -> {
                    val response = result.value
                    // A code that signs the account in (sign-up, sign-in) gives its session; the
                    // account is then loaded as a password sign-in does.
                    response.accessToken?.let { token ->
                        LunaConfig.getConfig().accessToken = token
                        // Runs only when a token came back; if no user is returned, nothing is
                        // stored and the account is not marked validated.
                        userRepository.updateAndGetUserInfo()?.let { user ->
                            user.writeToDB()
                            User.setCurrentUser(user)
                            BrabeFenUtils.fullyValidated()
                        }
                    }
                    // A third-party flow with no token leads to NavigateWelcomeBack. A third-party
                    // flow with a token, or any other flow, leads to PhoneVerified.
                    val event = if (flowType == OnboardFlowType.THIRD_PARTY && response.accessToken == null) {
                        OneTimeEvent.NavigateWelcomeBack(response.stepToken)
                    } else {
                        OneTimeEvent.PhoneVerified(response.stepToken)
                    }
                    // verifying is cleared and the event set in one update, so the screen sees
                    // both at once; the digits stay in the boxes.
                    mutableUiState.update { it.copy(verifying = false, oneTimeEvent = event) }
                }
                is AuResult.Failure -> onFailure(result.error, checking = true)
            }
        }
    }

    /** Sends the code again, through [type]'s channel; the new step token replaces the old one. */
    fun resendSMS(type: OnboardResendType = OnboardResendType.SMS) {
        // There is no guard here, so each call starts its own request.
        mutableUiState.update { it.copy(resending = true) }
        viewModelScope.launch(dispatcher) {
            // Sent under the current stepToken, with the recaptcha check applied when
            // requireRecaptcha is set.
            when (val result = userSettingRepository.phoneValidation(stepToken, identifier, recaptchaHelper, requireRecaptcha, type)) {
                is AuResult.Success -> {
                    // Replaces the token for good, so any check after this uses the new one.
                    stepToken = result.value.stepToken
                    // Empties the boxes by taking a fresh OTPUiState's CODE_LENGTH empty strings.
                    mutableUiState.update { it.copy(resending = false, stringList = OTPUiState().stringList) }
                }
                is AuResult.Failure -> onFailure(result.error, checking = false)
            }
        }
    }

    /**
     * checking separates a failed check from a failed resend; it changes only the log wording and
     * whether a 400 or 401 means a wrong code.
     */
    private fun onFailure(error: Throwable, checking: Boolean) {
        LOG.error("Code {} failed", if (checking) "check" else "sending", error)
        // Null for anything that is not an HTTP error, such as a lost connection; that case
        // reaches the common alert.
        val status = (error as? HttpException)?.code()
        mutableUiState.update {
            // Both in-flight flags are cleared, whichever request failed.
            val idle = it.copy(verifying = false, resending = false)
            // Order matters: a 429 during a check shows the frequent-operation alert, not the
            // incorrect-code one, and a 409 outside third-party sign-in falls through to the
            // common alert.
            when {
                status == 429 -> idle.copy(isShowFrequentOperation = true)
                status == 409 && flowType == OnboardFlowType.THIRD_PARTY -> idle.copy(oneTimeEvent = OneTimeEvent.NavigateAccountExists)
                // A 400 or 401 on a resend shows the common alert instead.
                checking && (status == 400 || status == 401) -> idle.copy(incorrectVerifyCode = true)
                else -> idle.copy(showCommonErrorAlert = true)
            }
        }
    }

    /**
     * Also empties the boxes, so the user retypes from the first one.
     */
    fun resetIncorrectVerifyCode() = mutableUiState.update { it.copy(incorrectVerifyCode = false, stringList = OTPUiState().stringList) }

    fun resetFrequentOperation() = mutableUiState.update { it.copy(isShowFrequentOperation = false) }

    fun onDismissErrorAlert() = mutableUiState.update { it.copy(showCommonErrorAlert = false) }

    fun showQuitDialog() = mutableUiState.update { it.copy(isQuitDialogShown = true) }

    fun dismissQuitDialog() = mutableUiState.update { it.copy(isQuitDialogShown = false) }

    companion object {
        /**
         * Also sets the number of boxes in OTPUiState's default list.
         */
        const val CODE_LENGTH = 6
        private val LOG = LoggerFactory.getLogger(OnboardVerifyViewModel::class.java)
    }
}
