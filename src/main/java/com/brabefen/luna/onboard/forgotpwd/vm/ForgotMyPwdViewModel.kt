package com.brabefen.luna.onboard.forgotpwd.vm

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.brabefen.luna.utils.phone.AppFlowType
import com.brabefen.luna.utils.phone.CountryBean
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** The forgot-password screens: the countries a number may be from, and what the last request gave. */
data class ForgotMyPwdUiState(
    val countryList: List<CountryBean>? = null,
    val regionCode: String = "",
    val phoneNumberHint: String = "",
    val isProcessing: Boolean = false,
    val showCommonError: Boolean = false,
)

/** One-shot answers of the forgot-password steps. */
sealed class ForgotMyPwdEvent {
    /** The code for the account of [identifier] was sent: verify it under [stepToken]. */
    data class CodeSent(
        val identifier: String,
        val stepToken: String,
        val showFrequentOperation: Boolean,
        val requireRecaptcha: Boolean,
    ) : ForgotMyPwdEvent()

    /** The new password is set. */
    object PasswordReset : ForgotMyPwdEvent()
}

/**
 * A forgotten password: the account of a phone number gets a step, the code sent to the number verifies it, and
 * the new password is set under the step the verification answers.
 */
@HiltViewModel
class ForgotMyPwdViewModel @Inject constructor(
    private val application: Application,
    private val userSettingRepository: UserSettingRepository,
    private val recaptchaHelper: RecaptchaHelper,
    private val fetchAllCountriesUseCase: FetchAllCountriesUseCase,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(ForgotMyPwdUiState(phoneNumberHint = application.getString(R.string.phone_number)))
    val uiState = mutableUiState.asStateFlow()

    private val eventChannel = Channel<ForgotMyPwdEvent>()
    val eventFlow = eventChannel.receiveAsFlow()

    init {
        viewModelScope.launch(dispatcher) {
            val (countries, default) = fetchAllCountriesUseCase(application, AppFlowType.FORGOT_PASSWORD)
            mutableUiState.update {
                if (countries == null) it.copy(showCommonError = true)
                else it.copy(countryList = countries, regionCode = default?.code.orEmpty())
            }
        }
    }

    fun onRegionChanged(code: String) = mutableUiState.update { it.copy(regionCode = code) }

    fun dismissCommonError() = mutableUiState.update { it.copy(showCommonError = false) }

    /** Asks for the step of the account of [phoneNumber] (in the chosen region) and sends its code. */
    fun requestCode(phoneNumber: String) {
        val state = mutableUiState.value
        val dialCode = state.countryList?.firstOrNull { it.code == state.regionCode }?.dialCode.orEmpty()
        val identifier = (dialCode + BrabeFenUtilsKt.removeZeroPrefix(phoneNumber)).filterNot { it.isWhitespace() }
        mutableUiState.update { it.copy(isProcessing = true) }
        viewModelScope.launch(dispatcher) {
            val step = userSettingRepository.forgotPassword(IdentifierType.PHONE.type, identifier)
            val sent = when (step) {
                is AuResult.Success ->
                    userSettingRepository.phoneValidation(step.value.stepToken, identifier, recaptchaHelper, step.value.requireReCaptcha)
                is AuResult.Failure -> step
            }
            mutableUiState.update { it.copy(isProcessing = false, showCommonError = sent is AuResult.Failure) }
            when (sent) {
                is AuResult.Success -> eventChannel.send(
                    ForgotMyPwdEvent.CodeSent(identifier, sent.value.stepToken, false, (step as AuResult.Success).value.requireReCaptcha)
                )
                is AuResult.Failure -> LOG.warn("Requesting the password reset failed", sent.error)
            }
        }
    }

    /** Sets [password] under the step [token] of the verified code. */
    fun resetPassword(token: String, password: String) {
        mutableUiState.update { it.copy(isProcessing = true) }
        viewModelScope.launch(dispatcher) {
            val result = userSettingRepository.updatePassword(token, password)
            mutableUiState.update { it.copy(isProcessing = false, showCommonError = result is AuResult.Failure) }
            when (result) {
                is AuResult.Success -> eventChannel.send(ForgotMyPwdEvent.PasswordReset)
                is AuResult.Failure -> LOG.warn("Setting the new password failed", result.error)
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ForgotMyPwdViewModel::class.java)
    }
}
