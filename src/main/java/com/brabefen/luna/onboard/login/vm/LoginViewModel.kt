/*
 * Runs the login screen: screen state lives in a StateFlow that the UI reads, and one-off events
 * such as loading, navigation and success go through a channel. Phone login and third-party login
 * both call userSettingRepository.login and then take one of three branches. The screen can move
 * on to collect an identifier, it can go through a phone verification step guarded by a 60-second
 * resend countdown, or it can store the access token and fetch the user. Failures become error
 * flags in the state, chosen by HTTP status, and the UI clears them through the dismiss and reset
 * methods. Construction sets the initial state and starts loading the country list.
 */
package com.brabefen.luna.onboard.login.vm

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaExecuteAction
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.onboard.common.usecase.LoginGoogleCancellationException
import com.brabefen.luna.onboard.common.usecase.PrivacyMessageUseCase
import com.brabefen.luna.onboard.common.usecase.SignInWithGoogleDelegate
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.dto.LoginResponse
import com.brabefen.luna.onboard.dto.OnboardLoginType
import com.brabefen.luna.onboard.dto.VerifyType
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.system.sharedPreferences.CountdownEncryptSharedPreferences
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.phone.AppFlowType
import com.pelnetro.design.composables.CheckboxState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Its dependencies are injected by Hilt, and it keeps a reference to the application, not to an
 * activity.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    application: Application,
    private val userSettingRepository: UserSettingRepository,
    private val userRepository: UserRepository,
    private val signInWithGoogleDelegate: SignInWithGoogleDelegate,
    @IODispatcher val dispatcher: CoroutineDispatcher,
    private val recaptchaHelper: RecaptchaHelper,
    private val privacyMessageUseCase: PrivacyMessageUseCase,
    private val thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper,
    private val fetchAllCountriesUseCase: FetchAllCountriesUseCase
) : ViewModel() {

    /**
     * All state changes go through update with copy, so two coroutines on the IO dispatcher that
     * change different fields do not overwrite each other's writes.
     */
    private var mutableUiState = MutableStateFlow(LoginScreenUIState())
    var uiState = mutableUiState.asStateFlow()

    /**
     * The channel uses the default rendezvous capacity, so each send suspends until a collector
     * takes the event. Because of receiveAsFlow, each event reaches only one collector and is not
     * replayed.
     */
    private val eventChannel = Channel<LoginScreenUIState.ViewState>()
    val eventFlow = eventChannel.receiveAsFlow()

    /**
     * This is the application context, which is used only to read strings and country data.
     */
    @SuppressLint("StaticFieldLeak")
    private val context: Context = application.applicationContext

    /**
     * The countdown preferences are initialised first, because handleVerifyRequest reads elapsed
     * times from them.
     */
    init {
        CountdownEncryptSharedPreferences.init(application)
        // The whole state is replaced here, not copied. The privacy text's link clicks are routed
        // to sendPrivacyClick.
        mutableUiState.update {
            LoginScreenUIState(
                defaultPhoneNumberHint = context.getString(R.string.phone_number),
                privacyAnnotatedString = privacyMessageUseCase.invoke(
                    onClickUrl = ::sendPrivacyClick
                ),
                showThirdLoginTypeWechat = thirdPartyAccountAuthHelper.isThirdPartyAppInstalled(
                    context = application
                )
            )
        }
        // This call returns at once. The countries arrive later through its own coroutine.
        getAllCountries()
    }


    /**
     * There is one countdown entry per phone identifier. For example, identifier 441234 maps to
     * the key countdown_key_441234.
     */
    private fun buildCountdownKey(phoneNum: String): String {
        return "countdown_key_$phoneNum"
    }

    /**
     * The stored elapsed milliseconds are truncated to whole seconds. For example, 59,999 ms
     * becomes 59 s, so the countdown still counts as running.
     */
    private fun getElapsedTime(phoneNum: String): Long {
        return TimeUnit.MILLISECONDS.toSeconds(
            CountdownEncryptSharedPreferences.getElapsedTime(
                buildCountdownKey(phoneNum)
            )
        )
    }


    /**
     * This is the shared backend step for the Google and Wechat login types. It runs on the IO
     * dispatcher and reports only through the channel and the state.
     */
    private fun onContinueSubmitWithThirdParty(
        type: String,
        identifier: String,
        credential: String
    ) {
        viewModelScope.launch(dispatcher) {
            eventChannel.send(LoginScreenUIState.ViewState.Loading(true, R.string.loading_message))
            when (val result = userSettingRepository.login(
                type, identifier, credential, Prefs.getInstallID()
            )) {
                is AuResult.Success -> {
                    // if needIdentifier
                    if (result.value.needIdentifier) {
                        // The step token is passed along so that the next screen can continue the
                        // same login attempt. No Loading(false) event is sent on this branch.
                        eventChannel.send(
                            LoginScreenUIState.ViewState.NavigateThirdParty(
                                identifier,
                                credential,
                                result.value.stepToken
                            )
                        )
                    } else {
                        if (result.value.needVerify) {
                            // The phone identifier comes from the first value of the PHONE verify
                            // type. It falls back to an empty string when there is no such type.
                            handleVerifyRequest(
                                result.value.verifyTypes.find {
                                    it.type == VerifyType.PHONE.type
                                }?.value?.first() ?: "",
                                result.value
                            )
                        } else {
                            handleLoginResponse(result.value)
                        }
                    }
                }
                is AuResult.Failure -> {
                    handleLoginError(result.error)
                }
            }
        }
    }

    /**
     * 403 sets maxAttemptsError, 429 sets showIllegalRiskError, and any other code sets
     * commonError. Only 409 becomes a one-off Failure event instead of a state flag, and that is
     * the only branch that suspends.
     */
    suspend fun handleHttpException(errorCode: Int) {
        when (errorCode) {
            403 -> {
                mutableUiState.update {
                    it.copy(maxAttemptsError = true)
                }
            }
            429 -> {
                mutableUiState.update {
                    it.copy(showIllegalRiskError = true)
                }
            }
            409 -> {
                eventChannel.send(LoginScreenUIState.ViewState.Failure)
            }
            else -> {
                mutableUiState.update {
                    it.copy(commonError = true)
                }
            }
        }
    }

    /**
     * Only HttpException carries a status code. Every other throwable, such as a network failure,
     * becomes commonError.
     */
    suspend fun handleLoginError(error: Throwable) {
        LOG.error("loginResponse error is $error")
        if (error is HttpException) {
            handleHttpException(error.code())
        } else {
            mutableUiState.update {
                it.copy(commonError = true)
            }
        }
    }

    /**
     * The UI calls this once the attempts-limit dialog is closed, so that it does not show again.
     */
    fun dismissAttemptsLimitError() {
        mutableUiState.update {
            it.copy(maxAttemptsError = false)
        }
    }

    fun dismissCommonError() {
        mutableUiState.update {
            it.copy(commonError = false)
        }
    }

    /**
     * This resets the flag that showCountryCodeSelector sets.
     */
    fun dismissCountryCodeSelector() {
        mutableUiState.update {
            it.copy(showCountryCodeSelector = false)
        }
    }

    suspend fun handleLoginResponse(loginResponse: LoginResponse) {
        // The token is stored before the user fetch. If that fetch returns null, the previous
        // token is put back, loading is cleared and an error is shown.
        val previousToken = LunaConfig.getConfig().accessToken
        LunaConfig.getConfig().accessToken = loginResponse.accessToken
        userRepository.updateAndGetUserInfo()?.let { user ->
            user.writeToDB()
            // The user is written to the database and set as current before LoginSuccess is sent,
            // so whatever handles that event already sees the logged-in user.
            User.setCurrentUser(user)
            BrabeFenUtils.fullyValidated()
            eventChannel.send(LoginScreenUIState.ViewState.LoginSuccess)
        } ?: run {
            LunaConfig.getConfig().accessToken = previousToken
            eventChannel.send(LoginScreenUIState.ViewState.Loading(false))
            mutableUiState.update {
                it.copy(commonError = true)
            }
        }
    }

    /**
     * If a code was sent between 1 and 59 seconds ago, no new request is made and NeedVerify
     * carries true. For example, at 30 s the screen navigates with the countdown running, while at
     * 0 s or at 75 s requestPhoneValidation asks for a new code.
     */
    suspend fun handleVerifyRequest(identifier: String, loginResponse: LoginResponse) {
        val elapsedTime = getElapsedTime(identifier)
        // TimeUnit.SECONDS.toSeconds(60L) is simply 60.
        val totalResendTimeOut = TimeUnit.SECONDS.toSeconds(60L)
        if (elapsedTime != 0L && elapsedTime < totalResendTimeOut) {
            eventChannel.send(
                LoginScreenUIState.ViewState.NeedVerify(
                    loginResponse.stepToken,
                    identifier,
                    true,
                    loginResponse.requireReCaptcha
                )
            )
        } else {
            requestPhoneValidation(identifier, loginResponse)
        }
    }

    /**
     * Both the list and the default country must be present. If either is null, the result is
     * treated as a failure, and loading is cleared on both branches.
     */
    fun getAllCountries() {
        viewModelScope.launch(dispatcher) {
            eventChannel.send(LoginScreenUIState.ViewState.Loading(true))
            fetchAllCountriesUseCase.invoke(context, AppFlowType.SIGN_IN).let { (countries, defaultCountry) ->
                if (countries != null && defaultCountry != null) {
                    eventChannel.send(LoginScreenUIState.ViewState.Loading(false))
                    mutableUiState.update {
                        // isoCountries holds name and dial-code pairs in the same order as
                        // countries.
                        it.copy(
                            isoCountries = countries.map { bean ->
                                bean.name to bean.dialCode
                            },
                            countries = countries,
                            defaultCountry = defaultCountry
                        )
                    }
                } else {
                    eventChannel.send(LoginScreenUIState.ViewState.Loading(false))
                    mutableUiState.update {
                        it.copy(commonError = true)
                    }
                }
            }
        }
    }

    fun loginWithPhone(countryCode: String, phoneNumber: String, password: String) {
        viewModelScope.launch(dispatcher) {
            eventChannel.send(LoginScreenUIState.ViewState.Loading(true, R.string.loading_message))
            // The identifier is the country code joined to the number after removeZeroPrefix. The
            // same string later keys the countdown.
            val identifier = countryCode + BrabeFenUtilsKt.removeZeroPrefix(phoneNumber)
            when (val result = userSettingRepository.login(
                IdentifierType.PHONE.type,
                identifier,
                password,
                Prefs.getInstallID()
            )) {
                is AuResult.Success -> {
                    // Unlike the third-party path, there is no needIdentifier branch here, because
                    // the phone number already identifies the account.
                    if (result.value.needVerify) {
                        handleVerifyRequest(identifier, result.value)
                    } else {
                        handleLoginResponse(result.value)
                    }
                }
                is AuResult.Failure -> {
                    handleLoginError(result.error)
                }
            }
        }
    }

    fun sendPrivacyClick(privacyText: String) {
        // This launches on viewModelScope's default dispatcher, not the IO dispatcher, because it
        // only forwards the clicked text.
        viewModelScope.launch {
            eventChannel.send(LoginScreenUIState.ViewState.PrivacyClick(privacyText))
        }
    }

    fun showCountryCodeSelector() {
        mutableUiState.update {
            it.copy(showCountryCodeSelector = true)
        }
    }

    /**
     * On success the step token from the validation response replaces the one from login, and
     * NeedVerify carries false because a new code was just requested. requireReCaptcha is still
     * taken from the login response.
     */
    suspend fun requestPhoneValidation(identifier: String, loginResponse: LoginResponse) {
        when (val result = userSettingRepository.phoneValidation(
            stepToken = loginResponse.stepToken,
            identifier = identifier,
            captchaHelper = recaptchaHelper,
            isRequireCaptcha = loginResponse.requireReCaptcha,
            action = RecaptchaExecuteAction.LOGIN
        )) {
            is AuResult.Failure -> {
                // A validation failure only sets commonError. It does not send Loading(false) and
                // does not map HTTP codes.
                LOG.error("validationResponse error is ${result.error}")
                mutableUiState.update {
                    it.copy(commonError = true)
                }
            }
            is AuResult.Success -> eventChannel.send(
                LoginScreenUIState.ViewState.NeedVerify(
                    result.value.stepToken,
                    identifier,
                    false,
                    loginResponse.requireReCaptcha
                )
            )
        }
    }

    /**
     * isPerformingAction blocks a second Google sign-in while one is open.
     */
    fun loginWithGoogle(mContext: Context) {
        viewModelScope.launch {
            // skip if a sign-in is already in progress
            if (mutableUiState.value.isPerformingAction) {
                LOG.warn("loginWithGoogle is performing")
                return@launch
            }

            mutableUiState.update {
                it.copy(isPerformingAction = true)
            }
            when (val result = signInWithGoogleDelegate.signIn(mContext)) {
                is AuResult.Success -> {
                    // loginWithType launches its own coroutine, so isPerformingAction is cleared
                    // once the Google step ends, even while the backend login is still running.
                    loginWithType(
                        OnboardLoginType.Google(
                            type = LoginType.GOOGLE.value,
                            credential = result.value
                        )
                    )
                }
                is AuResult.Failure -> {
                    // A cancellation leaves the state unchanged apart from the flag reset below.
                    if (result.error is LoginGoogleCancellationException) {
                        // Canceling the login operation is not considered an error
                        // Do nothing
                    } else {
                        LOG.error(" ${result.error}")
                        mutableUiState.update {
                            it.copy(commonError = true)
                        }
                    }
                }
            }
            // The flag is reset after every outcome, so the next tap can start a new sign-in.
            mutableUiState.update {
                it.copy(isPerformingAction = false)
            }
        }
    }

    /**
     * Google and Wechat share the third-party path, and Phone uses loginWithPhone. Each launches
     * its own coroutine, so this method returns at once.
     */
    fun loginWithType(onboardLoginType: OnboardLoginType) {
        when (onboardLoginType) {
            is OnboardLoginType.Google -> {
                onContinueSubmitWithThirdParty(
                    onboardLoginType.identifierType.type,
                    onboardLoginType.identifier,
                    onboardLoginType.credential,
                )
            }
            is OnboardLoginType.Phone -> {
                loginWithPhone(
                    onboardLoginType.countryCodeValue,
                    onboardLoginType.phoneNumberValue,
                    onboardLoginType.passwordValue
                )
            }
            is OnboardLoginType.Wechat -> {
                onContinueSubmitWithThirdParty(
                    onboardLoginType.identifierType.type,
                    onboardLoginType.identifier,
                    onboardLoginType.credential
                )
            }
        }
    }

    fun onAuthError() {
        viewModelScope.launch(dispatcher) {
            // This tells the UI that the third-party authorisation step failed.
            eventChannel.send(LoginScreenUIState.ViewState.AuthFailure)
        }
    }

    /**
     * A focused field shows the placeholder string and an unfocused field shows the label.
     */
    fun onPhoneNumberHintChange(isFocused: Boolean) {
        mutableUiState.update {
            it.copy(
                defaultPhoneNumberHint = if (isFocused) {
                    context.getString(R.string.placeholder_phone_number)
                } else {
                    context.getString(R.string.phone_number)
                }
            )
        }
    }

    /**
     * This toggles the checkbox. Any state other than UNCHECKED becomes UNCHECKED.
     */
    fun onPrivacyCheckStateChange(currentState: CheckboxState) {
        mutableUiState.update {
            it.copy(
                privacyCheckBoxUiState = if (currentState == CheckboxState.UNCHECKED) {
                    CheckboxState.CHECKED
                } else {
                    CheckboxState.UNCHECKED
                }
            )
        }
    }

    /**
     * Sending NONE lets the UI clear an event it has already handled.
     */
    fun onResetViewState() {
        viewModelScope.launch(dispatcher) {
            eventChannel.send(LoginScreenUIState.ViewState.NONE)
        }
    }

    /**
     * This clears the risk error that a 429 response set.
     */
    fun resetFrequentOperation() {
        mutableUiState.update {
            it.copy(showIllegalRiskError = false)
        }
    }
    companion object {
        /**
         * There is one logger for all instances. Errors are logged before they are turned into
         * state flags.
         */
        val LOG: Logger = LoggerFactory.getLogger(LoginViewModel::class.java)
    }
}
