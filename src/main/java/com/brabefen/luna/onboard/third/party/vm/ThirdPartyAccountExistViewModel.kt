/*
 * Signs in from the "account exists" screen with a credential from another service, either given
 * by the caller or fetched through the Google delegate. onContinueSubmitWithThirdParty calls
 * login, and the answer leads to a NavigateThirdParty event, a phone validation that ends in
 * NeedVerify, or signIn, which stores the user and sends LoginSuccess. There are two outputs. The
 * uiState StateFlow keeps alert flags until their dismiss method clears them. The eventChannel
 * delivers one-shot Loading, Failure and navigation events. Every error goes through handleError,
 * which sends Failure and then sets one flag chosen by the HTTP status.
 */
package com.brabefen.luna.onboard.third.party.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.onboard.common.usecase.LoginGoogleCancellationException
import com.brabefen.luna.onboard.common.usecase.SignInWithGoogleDelegate
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.dto.LoginResponse
import com.brabefen.luna.onboard.dto.VerifyType
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.isChinaApp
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

/** Which other sign-ins the "account exists" screen offers, and which of its alerts show. */
data class ThirdPartyAccountExistUiState(
    val isWechatInstalled: Boolean = false,
    val isSupportGoogleLogin: Boolean = false,
    val isShowAttemptsReachLimit: Boolean = false,
    val isShowFrequentOperation: Boolean = false,
    val showCommonError: Boolean = false,
    val unableAuthenticate: Boolean = false,
)

/** One-shot answers of a sign-in from the "account exists" screen. */
sealed class ThirdPartyAccountExistViewState {
    /**
     * Sent only by onResetViewState, so a collector can return to idle after handling an event.
     */
    object NONE : ThirdPartyAccountExistViewState()
    object Loading : ThirdPartyAccountExistViewState()
    object Failure : ThirdPartyAccountExistViewState()
    object LoginSuccess : ThirdPartyAccountExistViewState()
    /**
     * Carries the credential and the login's stepToken, so the next screen can continue the same
     * step with the same service credential.
     */
    data class NavigateThirdParty(val identifier: String, val credential: String, val stepToken: String) : ThirdPartyAccountExistViewState()
    /**
     * In this view model NeedVerify is always built with showFrequentOperation false.
     */
    data class NeedVerify(
        val stepToken: String,
        val identifier: String,
        val showFrequentOperation: Boolean,
        val requireRecaptcha: Boolean,
    ) : ThirdPartyAccountExistViewState()
}

/**
 * The phone number given is already an account's: the user signs in to it with another service (Google, WeChat).
 * The cloud's answer signs in, asks for the code of a step, or asks for the security details of a new account.
 */
@HiltViewModel
class ThirdPartyAccountExistViewModel @Inject constructor(
    application: Application,
    private val userSettingRepository: UserSettingRepository,
    private val userRepository: UserRepository,
    private val signInWithGoogleDelegate: SignInWithGoogleDelegate,
    private val recaptchaHelper: RecaptchaHelper,
    thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * WeChat installation is checked once at construction and never refreshed. Google sign-in is
     * offered only when isChinaApp() is false.
     */
    private val mutableUiState = MutableStateFlow(
        ThirdPartyAccountExistUiState(
            isWechatInstalled = thirdPartyAccountAuthHelper.isThirdPartyAppInstalled(application),
            isSupportGoogleLogin = !isChinaApp(),
        )
    )
    val uiState = mutableUiState.asStateFlow()

    /**
     * Channel() is a rendezvous channel, so send suspends until the UI receives. receiveAsFlow
     * hands each event to one collector once, unlike uiState, which replays its latest value.
     */
    private val eventChannel = Channel<ThirdPartyAccountExistViewState>()
    val eventFlow = eventChannel.receiveAsFlow()

    /** Signs in with the code or token a service answered ([type] is the identifier type, [identifier] the service). */
    fun onContinueSubmitWithThirdParty(type: String, identifier: String, credential: String) {
        viewModelScope.launch(dispatcher) {
            // Loading is sent before the network call, so the UI shows progress while login runs.
            eventChannel.send(ThirdPartyAccountExistViewState.Loading)
            when (val result = userSettingRepository.login(type, identifier, credential, Prefs.getInstallID())) {
                is AuResult.Success -> {
                    val response = result.value
                    when {
                        // The order matters. needIdentifier is checked first, so if both flags are
                        // set the navigation wins over verification.
                        response.needIdentifier -> eventChannel.send(
                            ThirdPartyAccountExistViewState.NavigateThirdParty(identifier, credential, response.stepToken)
                        )
                        // Takes the first value of the PHONE verify type, or an empty string if
                        // there is none. For example, verifyTypes [{PHONE, ["+4611"]}] gives
                        // "+4611".
                        response.needVerify -> requestPhoneValidation(
                            response.verifyTypes.find { it.type == VerifyType.PHONE.type }?.value?.firstOrNull() ?: "", response
                        )
                        else -> signIn(response)
                    }
                }
                is AuResult.Failure -> handleError(result.error)
            }
        }
    }

    /**
     * Runs on the main dispatcher of viewModelScope because the delegate needs the context. The
     * returned token goes to onContinueSubmitWithThirdParty, which starts its own IO coroutine.
     */
    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            when (val result = signInWithGoogleDelegate.signIn(context)) {
                is AuResult.Success -> onContinueSubmitWithThirdParty(IdentifierType.SOCIAL.type, LoginType.GOOGLE.value, result.value)
                is AuResult.Failure -> if (result.error !is LoginGoogleCancellationException) {
                    LOG.warn("Google sign-in failed", result.error)
                    mutableUiState.update { it.copy(unableAuthenticate = true) }
                }
            }
        }
    }

    /** The service's own sign-in failed (e.g. WeChat refused). */
    fun onAuthError() = mutableUiState.update { it.copy(unableAuthenticate = true) }

    /**
     * NONE goes through the same rendezvous channel, so the send waits until the UI collects it.
     */
    fun onResetViewState() {
        viewModelScope.launch(dispatcher) { eventChannel.send(ThirdPartyAccountExistViewState.NONE) }
    }

    /**
     * Clears unableAuthenticate, which is set by a Google failure, by onAuthError, and by a 409 or
     * 401.
     */
    fun dismissBannerState() = mutableUiState.update { it.copy(unableAuthenticate = false) }

    fun dismissAttemptsLimitError() = mutableUiState.update { it.copy(isShowAttemptsReachLimit = false) }

    fun dismissCommonError() = mutableUiState.update { it.copy(showCommonError = false) }

    fun resetFrequentOperation() = mutableUiState.update { it.copy(isShowFrequentOperation = false) }

    /**
     * Requests the code with the login's stepToken. NeedVerify then carries the new stepToken from
     * the validation answer and requireReCaptcha from the login answer.
     */
    private suspend fun requestPhoneValidation(identifier: String, response: LoginResponse) {
        when (val result = userSettingRepository.phoneValidation(response.stepToken, identifier, recaptchaHelper, response.requireReCaptcha)) {
            is AuResult.Success -> eventChannel.send(
                ThirdPartyAccountExistViewState.NeedVerify(result.value.stepToken, identifier, false, response.requireReCaptcha)
            )
            is AuResult.Failure -> handleError(result.error)
        }
    }

    private suspend fun signIn(response: LoginResponse) {
        // The access token is written to the global config before the user info is fetched.
        LunaConfig.getConfig().accessToken = response.accessToken
        val user = userRepository.updateAndGetUserInfo()
        // A missing user becomes an IllegalStateException. It has no HTTP code, so handleError
        // shows the common error.
        if (user == null) {
            handleError(IllegalStateException("No user for the session"))
            return
        }
        // The user is persisted, made current and marked validated before LoginSuccess is sent, so
        // the next screen finds everything in place.
        user.writeToDB()
        User.setCurrentUser(user)
        BrabeFenUtils.fullyValidated()
        eventChannel.send(ThirdPartyAccountExistViewState.LoginSuccess)
    }

    /** 403: too many attempts; 429: too many codes; 409: the sign-in is refused; anything else: the common error. */
    private suspend fun handleError(error: Throwable) {
        LOG.warn("Third-party sign-in failed", error)
        // Failure is sent first, and this suspends until it is collected, so the flag below is set
        // only after the UI has taken the event.
        eventChannel.send(ThirdPartyAccountExistViewState.Failure)
        // A non-HTTP error gives a null code and falls to the else branch.
        when ((error as? HttpException)?.code()) {
            403 -> mutableUiState.update { it.copy(isShowAttemptsReachLimit = true) }
            429 -> mutableUiState.update { it.copy(isShowFrequentOperation = true) }
            // Both 409 and 401 map to unableAuthenticate.
            409, 401 -> mutableUiState.update { it.copy(unableAuthenticate = true) }
            else -> mutableUiState.update { it.copy(showCommonError = true) }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ThirdPartyAccountExistViewModel::class.java)
    }
}
