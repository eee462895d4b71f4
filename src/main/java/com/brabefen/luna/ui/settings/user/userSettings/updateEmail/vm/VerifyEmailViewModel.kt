/*
 * Drives a screen that checks a one-time code sent to an email address. Typed characters live in
 * the otpElement list of a single state flow. doValidate joins them and submits them with the step
 * token and identifier read from saved state, while resendSMS asks for a new code. Both run on the
 * injected dispatcher, clear their own loading flag on every outcome, and report results through
 * state flags or one-shot events on a channel. The dismiss methods set showKeyboard back to true
 * after a network call hid it.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.ui.settings.user.password.usecase.UserIdentifyType
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.usecase.VerifyUserInfoUseCase
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

@HiltViewModel
class VerifyEmailViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    @IODispatcher val dispatcher: CoroutineDispatcher,
    private val verifyUserInfoUseCase: VerifyUserInfoUseCase,
    application: Application
) : AndroidViewModel(application) {

    /**
     * Read from navigation arguments on first access only. A missing key yields an empty string,
     * or false for the recaptcha flag, and requests are still sent with that value.
     */
    private val stepToken: String by lazy { loadStepToken() }
    private val identifier: String by lazy { loadIdentifier() }
    private val useRecaptcha: Boolean by lazy { loadUseRecaptcha() }

    private val mutableUiState: MutableStateFlow<VerifyEmailOTPUiState> =
        MutableStateFlow(VerifyEmailOTPUiState())
    val uiState: StateFlow<VerifyEmailOTPUiState> = mutableUiState.asStateFlow()

    /**
     * Default rendezvous channel: send suspends the launched coroutine until the screen collects
     * the event, so each event is delivered once and not replayed to later collectors.
     */
    private val eventChannel: Channel<VerifyEmailEvent> = Channel()
    val eventFlow: Flow<VerifyEmailEvent> = eventChannel.receiveAsFlow()

    private fun loadIdentifier(): String = savedStateHandle.get<String>("IDENTIFIER") ?: ""
    private fun loadStepToken(): String = savedStateHandle.get<String>("STEP_TOKEN") ?: ""
    private fun loadUseRecaptcha(): Boolean = savedStateHandle.get<Boolean>("USE_RECAPTCHA") ?: false

    /**
     * index must lie within the current otpElement list, or the list assignment throws. The list
     * is copied, so the state receives a new list instance rather than a mutated one.
     */
    fun appendOtpElement(index: Int, element: String) {
        mutableUiState.update {
            it.copy(otpElement = mutableUiState.value.otpElement.toMutableList()
                .also { list -> list[index] = element }.toList())
        }
    }

    fun dismissQuitDialog() {
        mutableUiState.update { it.copy(showQuitDialog = false) }
    }

    fun doValidate() {
        mutableUiState.update { it.copy(isLoading = true, showKeyboard = false) }
        viewModelScope.launch(dispatcher) {
            // Joins the digit slots in order. For example, ["4","8","1","","",""] becomes "481",
            // because empty slots add nothing to the code.
            val result = verifyUserInfoUseCase.validateUserIdentifier(UserIdentifyType.EMAIL.value, stepToken, mutableUiState.value.otpElement.joinToString(""), identifier)
            when (result) {
                is AuResult.Success -> {
                    logger.debug("Email validate success")
                    // 64 is the sync flag requested after an email change
                    DatabaseSyncProxy.performSync(getApplication<Application>().applicationContext, DatabaseSyncService.SYNC_TABLES.CURRENT_USER)
                    // State is updated before the event is sent, so OTPValid is already true when
                    // the screen receives EmailVerified.
                    mutableUiState.update { it.copy(isLoading = false, OTPValid = true) }
                    eventChannel.send(VerifyEmailEvent.EmailVerified(identifier))
                }

                is AuResult.Failure -> {
                    logger.error("Email validate error: ${result.error}")
                    // Only an unresolved host counts as no network, and the keyboard stays hidden
                    // until onDismissErrorAlert shows it again. Any other failure clears loading
                    // and shows the failure banner instead.
                    if(result.error is UnknownHostException) {
                        mutableUiState.update { it.copy(showNoNetworkError = true, isLoading = false) }
                    }
                    else {
                        mutableUiState.update { it.copy(isLoading = false) }
                        eventChannel.send(VerifyEmailEvent.ShowBannerVerifyFail)
                    }
                }
            }
        }
    }

    fun onDismissErrorAlert() {
        mutableUiState.update { it.copy(showNoNetworkError = false, showKeyboard = true) }
    }

    fun onDismissResendDialog() {
        mutableUiState.update { it.copy(showResendMsgDialog = false, showKeyboard = true) }
    }

    fun resendSMS() {
        mutableUiState.update { it.copy(isResendOTPLoading = true, showKeyboard = false) }
        viewModelScope.launch(dispatcher) {
            val result = verifyUserInfoUseCase.identifierValidation(UserIdentifyType.EMAIL.value, stepToken, identifier, useRecaptcha)
            when (result) {
                is AuResult.Success -> {
                    logger.debug("Email resend success")
                    mutableUiState.update { it.copy(showResendMsgDialog = true, isResendOTPLoading = false) }
                }
                is AuResult.Failure -> {
                    logger.error("Email resend error: ${result.error}")
                    // HTTP 429 means too many requests, and only that code shows the attempt-limit
                    // banner. Every other failure, including non-HTTP errors, shows the no-network
                    // alert.
                    if(result.error is HttpException && result.error.code() == 429) {
                        mutableUiState.update { it.copy(isResendOTPLoading = false, showKeyboard = true) }
                        eventChannel.send(VerifyEmailEvent.ShowBannerReachAttempt)
                    }
                    else {
                        mutableUiState.update { it.copy(showNoNetworkError = true, isResendOTPLoading = false, showKeyboard = true) }
                    }
                }
            }
        }
    }

    /**
     * Replaces the digits with OTP_LENGTH (six) empty slots, clears validity and reopens the
     * keyboard. After this, appendOtpElement accepts indexes 0 to 5.
     */
    fun resetOtpElement() {
        mutableUiState.update {
            it.copy(otpElement = (arrayListOf<String>().apply {
                repeat(OTP_LENGTH) { add("") }
            }), showKeyboard = true, OTPValid = false)
        }
    }

    fun showQuitDialog() {
        mutableUiState.update { it.copy(showQuitDialog = true) }
    }

    companion object {
        const val OTP_LENGTH = 6
        /**
         * Shared by all instances; success is logged at debug level and each failure at error
         * level along with its cause.
         */
        val logger: Logger = LoggerFactory.getLogger(VerifyEmailViewModel::class.java)
    }
}
