/*
 * Collects the region, phone number and optional email for a new account started by a third-party
 * sign-in. init loads the country list once and preselects the default region. Until that load
 * succeeds, regionNames is empty and onRegionSelected does nothing. submit checks the email,
 * builds the phone identifier from the dial code and number, and calls phoneValidation under the
 * route's stepToken. Success sends a one-shot event to the verify screen. A 409 marks the number
 * as in use, and any other failure shows the common error.
 */
package com.brabefen.luna.onboard.third.party.vm

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.R
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartySecurityInfo
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.brabefen.luna.utils.phone.AppFlowType
import com.brabefen.luna.utils.phone.CountryBean
import com.pelnetro.design.composables.CheckboxState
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
import retrofit2.HttpException

/** The security details form of a new third-party account: region, phone number and (unless declined) an email. */
data class ThirdPartySecurityInfoUiState(
    val regionNameValue: String = "",
    val regionCodeValue: String = "",
    val phoneNumberHint: String = "",
    val phoneNumberInvalid: Boolean = false,
    val emailValue: String = "",
    val emailInvalid: Boolean = false,
    val receiveEmailCheckState: CheckboxState = CheckboxState.UNCHECKED,
    val isProcessing: Boolean = false,
    val showCommonError: Boolean = false,
    val phoneInUse: Boolean = false,
)

/** The code for the phone number was sent: verify it under [stepToken]. */
data class ThirdPartySecurityInfoNavigateVerify(
    val stepToken: String,
    val identifier: String,
    val showFrequentOperation: Boolean,
    val requireRecaptcha: Boolean,
)

/**
 * The account a third-party sign-in starts (the route's identifier and credential, under its step) gets the
 * user's phone number and email: the cloud makes the account and sends a code to the number.
 */
@HiltViewModel
class ThirdPartySecurityInfoViewModel @Inject constructor(
    private val application: Application,
    savedStateHandle: SavedStateHandle,
    private val userSettingRepository: UserSettingRepository,
    private val recaptchaHelper: RecaptchaHelper,
    private val fetchAllCountriesUseCase: FetchAllCountriesUseCase,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Decoded from the saved state. Its stepToken is the step submit continues.
     */
    private val route = savedStateHandle.toRoute<ThirdPartySecurityInfo>()
    /**
     * Stays empty if the country load fails.
     */
    private var countries: List<CountryBean> = emptyList()

    private val mutableUiState = MutableStateFlow(
        ThirdPartySecurityInfoUiState(phoneNumberHint = application.getString(R.string.phone_number))
    )
    val uiState = mutableUiState.asStateFlow()

    /**
     * A rendezvous channel for one-shot navigation: send waits until the screen collects.
     */
    private val eventChannel = Channel<ThirdPartySecurityInfoNavigateVerify>()
    val eventFlow = eventChannel.receiveAsFlow()

    init {
        viewModelScope.launch(dispatcher) {
            // Either value being null means the load failed. The error is shown and the region
            // fields stay empty.
            val (all, default) = fetchAllCountriesUseCase(application, AppFlowType.SIGN_UP)
            if (all == null || default == null) {
                mutableUiState.update { it.copy(showCommonError = true) }
            } else {
                countries = all
                // The dial code is kept as regionCodeValue and becomes the prefix of the
                // identifier in submit.
                mutableUiState.update { it.copy(regionNameValue = default.name, regionCodeValue = default.dialCode) }
            }
        }
    }

    /** The region picker offers the countries by name. */
    fun regionNames(): List<String> = countries.map { it.name }

    fun onRegionSelected(name: String) {
        // An unknown name leaves the state unchanged. If names repeat, the first match wins.
        val country = countries.firstOrNull { it.name == name } ?: return
        mutableUiState.update { it.copy(regionNameValue = country.name, regionCodeValue = country.dialCode) }
    }

    /**
     * Typing clears emailInvalid, so the error disappears while the user edits.
     */
    fun onEmailChanged(value: String) = mutableUiState.update { it.copy(emailValue = value, emailInvalid = false) }

    /**
     * declined true maps to CHECKED, so a checked box means the user declined email. The email
     * error is cleared either way.
     */
    fun onReceiveEmailChanged(declined: Boolean) = mutableUiState.update {
        it.copy(receiveEmailCheckState = if (declined) CheckboxState.CHECKED else CheckboxState.UNCHECKED, emailInvalid = false)
    }

    /** An email is needed unless the user declined it; one that is given must look like an email. */
    fun isEmailValid(): Boolean {
        val state = mutableUiState.value
        // An empty email is valid only when declined (CHECKED). For a non-empty email the checkbox
        // is ignored and only the pattern decides.
        if (state.emailValue.isEmpty()) return state.receiveEmailCheckState == CheckboxState.CHECKED
        return Patterns.EMAIL_ADDRESS.matcher(state.emailValue).matches()
    }

    /**
     * Clears both flags, because a phone-in-use failure and a common error are dismissed the same
     * way.
     */
    fun dismissCommonError() = mutableUiState.update { it.copy(showCommonError = false, phoneInUse = false) }

    /**
     * Sends the code for [phoneNumber] (in the chosen region) under the sign-in's step; the verification of it
     * continues under the step the answer holds.
     */
    fun submit(phoneNumber: String) {
        // An invalid email returns before any network call and leaves isProcessing unchanged.
        if (!isEmailValid()) {
            mutableUiState.update { it.copy(emailInvalid = true) }
            return
        }
        val state = mutableUiState.value
        // The number goes through removeZeroPrefix, is appended to the dial code, and then all
        // whitespace is removed. For example, a joined "+46 70 12" becomes "+467012".
        val identifier = (state.regionCodeValue + BrabeFenUtilsKt.removeZeroPrefix(phoneNumber)).filterNot { it.isWhitespace() }
        // isProcessing is set before the coroutine starts, and the previous phone error is
        // cleared.
        mutableUiState.update { it.copy(isProcessing = true, phoneNumberInvalid = false) }
        viewModelScope.launch(dispatcher) {
            // Always passes false for the reCAPTCHA requirement. The answer's own requireReCaptcha
            // is forwarded to the verify screen.
            when (val sent = userSettingRepository.phoneValidation(route.stepToken, identifier, recaptchaHelper, false)) {
                is AuResult.Success -> {
                    // Processing is cleared before send, because send suspends until the screen
                    // collects the event.
                    mutableUiState.update { it.copy(isProcessing = false) }
                    eventChannel.send(
                        ThirdPartySecurityInfoNavigateVerify(sent.value.stepToken, identifier, false, sent.value.requireReCaptcha)
                    )
                }
                is AuResult.Failure -> {
                    LOG.warn("Sending the code to the phone number failed", sent.error)
                    // Only a 409 counts as number in use: the field is marked invalid and
                    // phoneInUse is set. Every other failure, non-HTTP included, sets
                    // showCommonError.
                    val inUse = (sent.error as? HttpException)?.code() == 409
                    mutableUiState.update {
                        it.copy(isProcessing = false, phoneNumberInvalid = inUse, phoneInUse = inUse, showCommonError = !inUse)
                    }
                }
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ThirdPartySecurityInfoViewModel::class.java)
    }
}
