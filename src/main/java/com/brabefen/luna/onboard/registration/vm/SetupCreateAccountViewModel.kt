/*
 * Drives a phone-and-password account creation screen that also offers Google and other
 * third-party sign-in, and keeps every field, alert flag and busy state in one immutable UI state
 * that is replaced through update. The input handlers and the alert show/hide methods only copy
 * that state. onContinueEnabled and onContinueChecked read it to gate the submit button and pick
 * one validation banner, and prepareSignup then decides whether a backup email goes to signup.
 * When signup or third-party login succeeds, the outcome goes to the screen as a one-shot event on
 * a channel: navigation, login success or a request to enter a phone code. Before a code is sent,
 * a per-phone countdown in CountdownEncryptSharedPreferences is read, and a new code is requested
 * only when it reads 60 seconds or more.
 */
package com.brabefen.luna.onboard.registration.vm

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.onboard.common.usecase.LoginGoogleCancellationException
import com.brabefen.luna.onboard.common.usecase.PrivacyMessageUseCase
import com.brabefen.luna.onboard.common.usecase.PrivacyPolicyAnnotatedType
import com.brabefen.luna.onboard.common.usecase.SignInWithGoogleDelegate
import com.brabefen.luna.onboard.dto.IdentifierType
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
import com.brabefen.luna.utils.password.PasswordUtils
import com.brabefen.luna.utils.phone.AppFlowType
import com.brabefen.luna.utils.phone.CountryBean
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.banner.BannerType
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Hilt builds this ViewModel with all of its collaborators. The only setup done here is the init
 * block, which prepares the countdown store, fills the privacy texts and starts loading the
 * country list.
 */
@HiltViewModel
class SetupCreateAccountViewModel @Inject constructor(
    application: Application,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher val dispatcher: CoroutineDispatcher,
    private val userSettingRepository: UserSettingRepository,
    private val userRepository: UserRepository,
    private val signInWithGoogleDelegate: SignInWithGoogleDelegate,
    private val recaptchaHelper: RecaptchaHelper,
    private val phoneUtil: PhoneNumberUtil,
    private val privacyMessageUseCase: PrivacyMessageUseCase,
    private val thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper,
    private val fetchAllCountriesUseCase: FetchAllCountriesUseCase
) : ViewModel() {
    /**
     * The one writable copy of the screen state. Every method changes it through update with a
     * copy, so concurrent updates from the IO dispatcher and the main thread do not overwrite each
     * other's fields.
     */
    private var mutableUiState = MutableStateFlow(value = createInitialState())
    /**
     * A read-only view of mutableUiState for the screen to collect. It cannot be written from
     * outside.
     */
    var uiState = mutableUiState.asStateFlow()
    /**
     * This is a rendezvous channel, because Channel() is built with the default capacity. Each
     * send suspends until a collector takes the event, which is why every sender runs inside a
     * launched coroutine.
     */
    private val eventChannel = Channel<SetupCreateAccountViewState>()
    /**
     * receiveAsFlow hands each event to exactly one collector, once. Events such as navigation or
     * a privacy click are therefore not replayed when the screen collects again.
     */
    val eventFlow = eventChannel.receiveAsFlow()
    /**
     * The application context outlives any screen, so keeping it here does not hold an Activity.
     * It is used only for string resources and the country lookup.
     */
    @SuppressLint("StaticFieldLeak")
    private val context: Context = application.applicationContext

    /**
     * Filled by getAllCountries and empty until that finishes. Until then, the country lookups in
     * onContinueChecked and signup find nothing and fall back to an empty region code.
     */
    var countries: List<CountryBean> = listOf()

    init {
        // Must run before any countdown read or write, because getElapsedTime and
        // saveCountdownTime both go through this store.
        CountdownEncryptSharedPreferences.init(application)
        // Both privacy texts route their link clicks into emitPrivacyClick, so the URL reaches the
        // screen as an event instead of being opened here. The hint starts as the unfocused phone
        // hint.
        mutableUiState.update {
            it.copy(
                privacyMessage = privacyMessageUseCase(
                    onClickUrl = {
                        emitPrivacyClick(it)
                    }),
                privacyMessageAlert = privacyMessageUseCase(
                    annotatedType = PrivacyPolicyAnnotatedType.ALERTS,
                    onClickUrl = {
                        emitPrivacyClick(it)
                    }),
                phoneNumberHint = context.getString(R.string.setup_account_sign_up_phone_number),
                showWechatLogo = thirdPartyAccountAuthHelper.isThirdPartyAppInstalled(application)
            )
        }
        // Started last, after the initial state is filled, so the region fields it sets are not
        // overwritten by the copy above.
        getAllCountries()
    }

    private fun emitPrivacyClick(it: String) {
        // Launched because the click callback is not suspending, while send on the rendezvous
        // channel can suspend until the screen collects.
        viewModelScope.launch {
            eventChannel.send(SetupCreateAccountViewState.PrivacyClick(it))
        }
    }

    /**
     * Region values and privacy texts start empty. init replaces the texts, and getAllCountries
     * fills the region values.
     */
    fun createInitialState(): SetupCreateAccountUiState {
        return SetupCreateAccountUiState(
            regionNameValue = "",
            regionCodeValue = "",
            privacyMessage = AnnotatedString(""),
            privacyMessageAlert = AnnotatedString(""))
    }

    fun onBannerDismiss(bannerType: BannerType) {
        // Every banner type clears the single createAccountBannerState, since only one banner is
        // shown at a time.
        mutableUiState.update {
            it.copy(createAccountBannerState = CreateAccountBannerState.NONE)
        }
    }

    /**
     * Logs in with a third-party credential and branches on what the server asks for next. It can
     * navigate to an identifier step, go to phone verification or finish the login.
     */
    fun onContinueSubmitWithThirdParty(
        identifierType: String,
        identifier: String,
        credential: String
    ) {
        // Uses viewModelScope's own dispatcher, unlike signup and getAllCountries, which pass the
        // injected dispatcher.
        viewModelScope.launch {
            // Shows the signing-in state and hides the receive-email alert before the network
            // call. Every branch below clears processingState again, either directly or through
            // sendPhoneValidation or handleHttpError.
            mutableUiState.update {
                it.copy(
                    processingState = ProcessingState.SIGNING_IN,
                    showReceiveEmailAlerts = false
                )
            }
            val response = userSettingRepository.login(
                identifierType = identifierType,
                identifier = identifier,
                credential = credential,
                installIDValue = Prefs.getInstallID()
            )
            when (response) {
                is AuResult.Success -> {
                    val data = response.value
                    // The account still needs an identifier. The same identifier and credential
                    // travel on with the server's stepToken, so the next screen can continue this
                    // login.
                    if (data.needIdentifier) {
                        mutableUiState.update {
                            it.copy(processingState = null)
                        }
                        eventChannel.send(
                            SetupCreateAccountViewState.NavigateThirdParty(
                                identifier = identifier,
                                credential = credential,
                                stepToken = data.stepToken
                            )
                        )
                        return@launch
                    } else if (data.needVerify) {
                        // Takes the first verify entry of phone type and the first element of its
                        // value. When there is no phone entry, phone becomes an empty string and
                        // the countdown key becomes "countdown_key_".
                        val phone = data.verifyTypes?.firstOrNull { it.type == VerifyType.PHONE.type }?.value?.first() ?: ""
                        // The countdown is read under the phone value, the same key
                        // sendPhoneValidation saves it under.
                        val elapsedTime = getElapsedTime(phone)
                        // resend the code only once the 60 second countdown has run out
                        if (elapsedTime >= TimeUnit.SECONDS.toSeconds(60L)) {
                            // sendPhoneValidation clears processingState and sends the event
                            // itself, so this path returns immediately.
                            sendPhoneValidation(
                                data.stepToken,
                                phone,
                                data.requireReCaptcha
                            )
                            return@launch
                        }
                        // A code was sent less than 60 seconds ago, so no new one is requested.
                        // The screen goes straight to code entry with the existing stepToken.
                        mutableUiState.update {
                            it.copy(processingState = null)
                        }
                        eventChannel.send(
                            SetupCreateAccountViewState.PhoneVerificationSent(
                                data.stepToken,
                                phone,
                                true,
                                data.requireReCaptcha
                            )
                        )
                        return@launch
                    } // success will goto main page
                    // The token is stored in the config first, so it is already in place when the
                    // user info is requested on the next line.
                    LunaConfig.getConfig().accessToken = data.accessToken
                    val loginSuccess = userRepository.updateAndGetUserInfo()
                    // A null user counts as a failed login. The token stays set, but only the
                    // generic failure alert is shown.
                    if (loginSuccess != null) {
                        // The user is written to the database and set as current before
                        // LoginSuccess is sent, so the next screen already sees the logged-in
                        // user.
                        loginSuccess.writeToDB()
                        User.setCurrentUser(loginSuccess)
                        BrabeFenUtils.fullyValidated()
                        mutableUiState.update {
                            it.copy(processingState = null)
                        }
                        eventChannel.send(SetupCreateAccountViewState.LoginSuccess)
                    } else {
                        mutableUiState.update {
                            it.copy(
                                processingState = null,
                                showOperationFailedAlerts = true
                            )
                        }
                    }
                }
                is AuResult.Failure -> {
                    val error = response.error
                    // Only HTTP errors carry a status code worth mapping. Any other failure shows
                    // the generic alert.
                    if (error is HttpException) {
                        handleHttpError(error)
                    } else {
                        mutableUiState.update {
                            it.copy(
                                processingState = null,
                                showOperationFailedAlerts = true
                            )
                        }
                    }
                }
            }
        }
    }

    fun dismissRegionCodeSelector() {
        mutableUiState.update {
            it.copy(showRegionCodeAlerts = false)
        }
    }

    fun dismissRegionSelector() {
        mutableUiState.update {
            it.copy(showRegionAlerts = false)
        }
    }

    fun getAllCountries() {
        // Runs on the injected IO dispatcher because the country lookup is given the context and
        // may read resources or the network.
        viewModelScope.launch(dispatcher) {
            mutableUiState.update {
                it.copy(processingState = ProcessingState.LOADING)
            }
            val result = fetchAllCountriesUseCase(context, AppFlowType.SIGN_UP)

            // result.first is the country list and result.second the country shown by default.
            // Both must be present, otherwise the region fields stay empty and the generic alert
            // is shown.
            if (result.first == null || result.second == null) {
                LOG.error("get all countries error")
                mutableUiState.update {
                    it.copy(
                        processingState = null,
                        showOperationFailedAlerts = true
                    )
                }
            } else {
                mutableUiState.update {
                    it.copy(processingState = null)
                }

                // The default country pre-fills both the region name and the dial code. For
                // example, a default of ("Canada", "+1") fills regionNameValue "Canada" and
                // regionCodeValue "+1".
                val displayCountryName = result.second?.name ?: ""
                val displayCountryDialCode = result.second?.dialCode ?: ""
                countries = result.first ?: listOf()
                // Names feed the region picker, and name/dial-code pairs feed the dial-code
                // picker. Both keep the order of countries, which the firstOrNull lookups also
                // depend on.
                val regionList = countries.map { it.name }
                val regionCodePairList = countries.map { Pair(it.name, it.dialCode) }
                mutableUiState.update {
                    it.copy(
                        regionNameValue = displayCountryName,
                        regionCodeValue = displayCountryDialCode,
                        regionList = regionList,
                        regionCodePairList = regionCodePairList,
                    )
                }
            }
        }
    }

    fun getContactUsIntent(): Intent {
        return brandedUrlCreator.getBrandedIntent(Urls.SUPPORT_CONTACT)
    }

    /**
     * Shared by third-party login and signup to turn an HTTP status into one alert flag. Every
     * branch also clears processingState, so the loading indicator never outlives the error.
     */
    fun handleHttpError(it: retrofit2.HttpException) {
        when (it.code()) {
            // A 479 status shows the create-account-failed alert.
            479 -> {
                mutableUiState.update {
                    it.copy(
                        processingState = null,
                        showCreateAccountFailedAlerts = true
                    )
                }
            }
            // 429 (too many requests) shows the rate-limit alert, which resetFrequentOperation
            // hides again.
            429 -> {
                mutableUiState.update {
                    it.copy(
                        processingState = null,
                        showRateLimitAlerts = true
                    )
                }
            }
            else -> {
                mutableUiState.update {
                    it.copy(
                        processingState = null,
                        showOperationFailedAlerts = true
                    )
                }
            }
        }
    }

    fun hideAccountAlreadyExistAlert() {
        mutableUiState.update {
            it.copy(showAccountAlreadyExistAlerts = false)
        }
    }

    fun hideCreateAccountFailedAlert() {
        mutableUiState.update {
            it.copy(showCreateAccountFailedAlerts = false)
        }
    }

    fun hideOperationFailedAlert() {
        mutableUiState.update {
            it.copy(showOperationFailedAlerts = false)
        }
    }

    /**
     * Validation applies only when the receive-email box is checked or an email has been typed. An
     * empty email with the box unchecked is never invalid.
     */
    fun isEmailInvalid(emailValue: String): Boolean {
        return (mutableUiState.value.receiveEmailCheckState == CheckboxState.CHECKED || mutableUiState.value.emailValue.isNotEmpty()) &&
                !BrabeFenUtils.isValidEmail(emailValue)
    }

    /*rules:
    1. is valid phone number for the selected region code
    2. password strength based on passwordValue
    3. if emailValue isn't empty or receiveEmail is checked,then emailAddress must be valid as normal*/
    fun onContinueChecked(): Boolean {
        // Maps the selected dial code back to a country code for phone parsing. If several
        // countries share a dial code, the first one in countries wins; if none matches, the
        // region code is empty.
        val valueSelectedCountry = countries.firstOrNull { it.dialCode == mutableUiState.value.regionCodeValue }?.code
        // Checks run in a fixed order: phone, then password, then email. The first failure sets
        // its banner and stops, so a user with a bad phone and a weak password sees only the phone
        // banner.
        return if (!isPhoneValid(mutableUiState.value.phoneNumberValue, valueSelectedCountry.orEmpty())) {
            mutableUiState.update {
                it.copy(createAccountBannerState = CreateAccountBannerState.INVALID_PHONE_NUMBER)
            }
            false
        } else if (isWeakPassword(mutableUiState.value.passwordValue)) {
            mutableUiState.update {
                it.copy(createAccountBannerState = CreateAccountBannerState.INVALID_PASSWORD)
            }
            false
        } else if (isEmailInvalid(mutableUiState.value.emailValue)) {
            mutableUiState.update {
                it.copy(createAccountBannerState = CreateAccountBannerState.INVALID_EMAIL)
            }
            false
        } else {
            true
        }
    }

    fun onPhoneNumberValueChange(phoneNumber: String) {
        mutableUiState.update {
            it.copy(phoneNumberValue = phoneNumber)
        }
    }

    fun onAuthError() {
        mutableUiState.update {
            it.copy(createAccountBannerState = CreateAccountBannerState.AUTH_FAILED)
        }
    }

    fun onPhoneNumberClear() {
        mutableUiState.update {
            it.copy(phoneNumberValue = "")
        }
    }

    /**
     * Focus swaps in the tips text. Losing focus restores the same default hint that init sets.
     */
    fun onPhoneNumberHintChange(isFocused: Boolean) {
        if (isFocused) {
            mutableUiState.update {
                it.copy(
                    phoneNumberHint = context.getString(R.string.setup_account_sign_up_phone_number_tips)
                )
            }
        } else {
            mutableUiState.update {
                it.copy(
                    phoneNumberHint = context.getString(R.string.setup_account_sign_up_phone_number)
                )
            }
        }
    }

    /**
     * Changes only the region name and leaves the dial code alone. signup takes the region code
     * from this name but the phone prefix from regionCodeValue.
     */
    fun onRegionValueChange(newValue: String) {
        mutableUiState.update {
            it.copy(regionNameValue = newValue)
        }
    }

    /**
     * The dial-code picker sets the name and the code together, keeping the two in step.
     */
    fun onRegionCodeValueChange(selectedRegion: String, selectedCode: String) {
        mutableUiState.update {
            it.copy(
                regionNameValue = selectedRegion,
                regionCodeValue = selectedCode
            )
        }
    }

    fun onEmailValueChange(newValue: String) {
        mutableUiState.update {
            it.copy(emailValue = newValue)
        }
    }

    /**
     * The argument is the state before the click. UNCHECKED becomes CHECKED, and any other state
     * becomes UNCHECKED.
     */
    fun onReceiveEmailCheckStateChange(currentState: CheckboxState) {
        mutableUiState.update {
            when (currentState) {
                CheckboxState.UNCHECKED -> it.copy(receiveEmailCheckState = CheckboxState.CHECKED)
                else -> it.copy(receiveEmailCheckState = CheckboxState.UNCHECKED)
            }
        }
    }

    fun onPasswordValueChange(newValue: String) {
        mutableUiState.update {
            it.copy(passwordValue = newValue)
        }
    }

    fun onPasswordFocusChanged(focused: Boolean) {
        mutableUiState.update {
            it.copy(passwordFocused = focused)
        }
    }

    /* continue button status based on viewModel.uiState shown below
        1. not empty phone number and password.
        2. if receiving emails is checked, the email address must not be empty.
        3. privacy checked
        */
    fun onContinueEnabled(): Boolean {
        // An empty email blocks the button only while the receive-email box is checked. Email
        // format is left to onContinueChecked.
        val emailValidate = when (mutableUiState.value.receiveEmailCheckState) {
            CheckboxState.CHECKED -> {
                mutableUiState.value.emailValue.isNotEmpty()
            }
            else -> true
        }
        // For example, a phone and a password entered with privacy unchecked keeps the button
        // disabled, whatever the email state is.
        return mutableUiState.value.phoneNumberValue.isNotEmpty() && mutableUiState.value.passwordValue.isNotEmpty()
                && mutableUiState.value.privacyCheckState == CheckboxState.CHECKED
                && emailValidate
    }

    fun onPrivacyCheckStateChange(currentState: CheckboxState) {
        mutableUiState.update {
            // Unchecking privacy raises the privacy-policy alert at once, and checking it hides
            // that alert.
            when (currentState) {
                CheckboxState.UNCHECKED -> it.copy(
                    privacyCheckState = CheckboxState.CHECKED,
                    showPrivacyPolicyAlerts = false
                )
                else -> it.copy(
                    privacyCheckState = CheckboxState.UNCHECKED,
                    showPrivacyPolicyAlerts = true
                )
            }
        }
    }

    fun onPrivacyPolicyAlertsDismiss() {
        mutableUiState.update {
            it.copy(showPrivacyPolicyAlerts = false)
        }
    }

    /**
     * Email text and checkbox must agree. With text and the box checked, signup goes with the
     * email; with neither, signup goes without it. Text with the box unchecked, or the box checked
     * with no text, shows the receive-email alert instead.
     */
    fun prepareSignup() {
        if (mutableUiState.value.emailValue.isNotEmpty() && mutableUiState.value.receiveEmailCheckState == CheckboxState.CHECKED) {
            signup(true)
        } else if (mutableUiState.value.emailValue.isEmpty() && mutableUiState.value.receiveEmailCheckState == CheckboxState.UNCHECKED) {
            signup(false)
        } else {
            mutableUiState.update {
                it.copy(showReceiveEmailAlerts = true)
            }
        }
    }

    fun resetFrequentOperation() {
        mutableUiState.update {
            it.copy(showRateLimitAlerts = false)
        }
    }

    /**
     * Asks the server to send a phone code for stepToken. It does not set a loading state itself;
     * callers set one before calling, and every outcome here clears it.
     */
    fun sendPhoneValidation(
        stepToken: String,
        phoneNum: String,
        requireReCaptcha: Boolean
    ) {
        viewModelScope.launch(dispatcher) {
            val response = userSettingRepository.phoneValidation(
                stepToken = stepToken,
                phoneNum = phoneNum,
                recaptchaHelper = recaptchaHelper,
                requiredReCaptcha = requireReCaptcha
            )
            // Failure results are rethrown inside runCatching so that they and any exception
            // thrown while handling success all reach the same onFailure branch.
            runCatching {
                when (response) {
                    is AuResult.Success -> {
                        // The countdown is saved only after a successful send. The next signup or
                        // third-party login within 60 seconds for this phone then skips
                        // re-sending.
                        saveCountdownTime(phoneNum)
                        mutableUiState.update {
                            it.copy(processingState = null)
                        }
                        // Carries the stepToken returned by this call, not the one passed in.
                        eventChannel.send(SetupCreateAccountViewState.PhoneVerificationSent(
                            response.value.stepToken,
                            phoneNum,
                            isNeedCaptcha = requireReCaptcha)
                        )
                    }
                    is AuResult.Failure -> throw response.error
                }
            }.fold(
                onSuccess = {
                },
                onFailure = {
                    val exception = ViewModelException(
                        operationType = OperationType.EVENT,
                        cause = it,
                        suplErrCode = DefaultSupplementalErrorCodeMapper(it)
                    )
                    LOG.error("send validation api error:$exception")
                    if (exception.cause is HttpException && (exception.cause as HttpException).code() == 429) {
                        // On 429, no new code was sent, but the screen still moves to code entry
                        // with the original stepToken and isContinue set. Any other error shows
                        // the generic alert.
                        mutableUiState.update {
                            it.copy(processingState = null)
                        }
                        eventChannel.send(SetupCreateAccountViewState.PhoneVerificationSent(stepToken, phoneNum, isContinue = true))
                    } else {
                        mutableUiState.update {
                            it.copy(processingState = null, showOperationFailedAlerts = true)
                        }
                    }
                    ViewModelResult.Failure<Unit>(exception)
                }
            )
        }
    }

    fun reset() {
        // Sends NONE so the screen can clear the last event it acted on.
        viewModelScope.launch {
            eventChannel.send(SetupCreateAccountViewState.NONE)
        }
    }

    /**
     * The countdown is stored per phone string, so the same number must be spelled the same way in
     * every caller. For example, "+15550100" becomes "countdown_key_+15550100".
     */
    private fun countdownKey(phoneNum: String) = "countdown_key_$phoneNum"

    /**
     * The millisecond value the store returns for the key is truncated to whole seconds. So 59,999
     * ms reads as 59 and stays under the 60-second threshold.
     */
    private fun getElapsedTime(phoneNum: String): Long {
        return TimeUnit.MILLISECONDS.toSeconds(CountdownEncryptSharedPreferences.getElapsedTime(countdownKey(phoneNum)))
    }

    private fun saveCountdownTime(phoneNum: String) {
        // elapsedRealtime counts milliseconds since boot, including deep sleep, and is not moved
        // by wall-clock changes.
        CountdownEncryptSharedPreferences.saveElapsedRealtime(countdownKey(phoneNum), SystemClock.elapsedRealtime())
    }

    fun showRegionSelector() {
        mutableUiState.update {
            it.copy(showRegionAlerts = true)
        }
    }

    fun showRegionCodeSelector() {
        mutableUiState.update {
            it.copy(showRegionCodeAlerts = true)
        }
    }

    /**
     * hasReceiveEmail decides whether the typed email is sent as backupEmail.
     */
    fun signup(hasReceiveEmail: Boolean) {
        // The loading state is set on the caller's thread before the coroutine starts, so the
        // screen shows it at once.
        mutableUiState.update {
            it.copy(
                processingState = ProcessingState.LOADING,
                showReceiveEmailAlerts = false
            )
        }
        val operationType: OperationType = OperationType.EVENT
        viewModelScope.launch(dispatcher) {
            // The phone string is built from state when the coroutine runs. The dial code and the
            // stripped number are joined and all whitespace is removed, so "+1" followed by "555
            // 0100" becomes "+15550100". This is also the countdown key.
            val phoneNumber = BrabeFenUtilsKt.removeZeroPrefix(mutableUiState.value.phoneNumberValue)
            val phoneNum = (mutableUiState.value.regionCodeValue + phoneNumber)
                .filterNot { it.isWhitespace() }
            // The region code comes from matching the region name against countries, and is empty
            // when nothing matches.
            val response = userSettingRepository.signup(
                identifierType = IdentifierType.PHONE.type,
                identifier = phoneNum,
                credential = mutableUiState.value.passwordValue,
                installIDValue = Prefs.getInstallID(),
                regionCode = countries.firstOrNull { it.name == mutableUiState.value.regionNameValue }?.code ?: "",
                backupEmail = if (hasReceiveEmail) mutableUiState.value.emailValue else null,
                appCode = "YOUR_APP_CODE"
            )
            runCatching {
                when (response) {
                    is AuResult.Success -> {
                        val data = response.value
                        // The same 60-second rule as in the third-party path: a resend happens
                        // only when the stored countdown for this phone has run out.
                        val elapsedTime = getElapsedTime(phoneNum)
                        // resend the code only once the 60 second countdown has run out
                        if (elapsedTime >= TimeUnit.SECONDS.toSeconds(60L)) {
                            // A null requireReCaptcha counts as false, both here and in the event
                            // below.
                            data.stepToken.let {
                                sendPhoneValidation(it, phoneNum, data.requireReCaptcha ?: false)
                            }
                            // This non-local return leaves the coroutine, so the fold below is not
                            // reached on this path.
                            return@launch
                        }
                        mutableUiState.update {
                            it.copy(processingState = null)
                        }
                        // No new code is requested. The screen goes to code entry with the signup
                        // stepToken.
                        eventChannel.send(
                            SetupCreateAccountViewState.PhoneVerificationSent(
                                data.stepToken,
                                phoneNum,
                                isContinue = true,
                                isNeedCaptcha = data.requireReCaptcha ?: false
                            )
                        )
                    }
                    is AuResult.Failure -> throw response.error
                }
            }.fold(onSuccess = {
            }, onFailure = {
                val exception =
                    ViewModelException(operationType = operationType, cause = it, suplErrCode = DefaultSupplementalErrorCodeMapper(it))
                LOG.error("sign up error:$exception")
                if (exception.cause is HttpException) {
                    handleHttpError(exception.cause as HttpException)
                } else {
                    mutableUiState.update {
                        it.copy(
                            processingState = null,
                            showOperationFailedAlerts = true
                        )
                    }
                }
                ViewModelResult.Failure<Unit>(exception)
            })
        }
    }

    /**
     * Strength scores below 4 count as weak, and scores of 4 or above pass.
     */
    private fun isWeakPassword(passwordValue: String) =
        PasswordUtils.passwordStrength(passwordValue) < 4

    /**
     * Parses the number against the given region and accepts it only if the phone library judges
     * it a valid number. Any exception from parsing, including one caused by an empty region code,
     * is logged and counts as invalid.
     */
    fun isPhoneValid(phone: String, regionCode: String): Boolean = try {
        val number = phoneUtil.parse(phone, regionCode)
        if (phoneUtil.isValidNumber(number)) {
            LOG.debug("Phone is valid")
            true
        } else {
            LOG.error("Phone is not valid")
            false
        }
    } catch (e: Exception) {
        LOG.error("Phone is not valid with exception: ", e)
        false
    }

    override fun onCleared() {
        // Expired countdown entries are pruned when the screen's ViewModel goes away, before the
        // superclass cleanup runs.
        CountdownEncryptSharedPreferences.clearExpiredData()
        super.onCleared()
    }

    /**
     * Runs the Google sign-in with the context the caller passes in. On success, the returned
     * value becomes the credential for the shared third-party login, with identifier
     * LoginType.GOOGLE.value.
     */
    fun loginWithGoogle(mContext: Context) {
        viewModelScope.launch {
            val result = signInWithGoogleDelegate.signIn(mContext)
            if (result is AuResult.Success) {
                // onContinueSubmitWithThirdParty starts its own coroutine, so this one ends right
                // after the call.
                onContinueSubmitWithThirdParty(
                    identifierType = IdentifierType.SOCIAL.type,
                    identifier = LoginType.GOOGLE.value,
                    credential = result.value
                )
            } else if (result is AuResult.Failure) {
                val error = result.error
                // A user cancelling the sign-in shows no alert. Any other failure clears
                // processingState and shows the generic alert.
                if (error !is LoginGoogleCancellationException) {
                    mutableUiState.update {
                        it.copy(
                            processingState = null,
                            showOperationFailedAlerts = true
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A single logger shared by every instance.
         */
        val LOG: Logger = LoggerFactory.getLogger(SetupCreateAccountViewModel::class.java)
    }
}
