/*
 * Runs the WeChat verification-code login flow for a first-run screen and publishes every outcome
 * as a one-shot event on one LiveData. The screen calls getTypeAndTypeStr to store the identifier
 * and country code and get the tip text. It then calls sendValidation to request a code; success
 * or failure then starts a 60-second countdown. validateWrap submits the six-character code. Both
 * network calls go through the repository on the injected dispatcher and are skipped while the
 * last published value is Processing. A successful validation stores the returned access token and
 * then reports a new account, an associated account, or a completed login.
 */
package com.brabefen.luna.ui.firstRun.thirdparty.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.firstRun.thirdparty.model.PolyAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.model.ValidateResponse
import com.brabefen.luna.ui.firstRun.thirdparty.model.ValidateResponseType
import com.brabefen.luna.ui.firstRun.thirdparty.model.ValidateV2Exception
import com.brabefen.luna.ui.firstRun.thirdparty.model.ValidationType
import com.brabefen.luna.ui.firstRun.thirdparty.repository.ThirdPartyAccountRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.Truss
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult.Failure
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

@HiltViewModel
class ThirdPartyAccountLoginViewModel @Inject constructor(
    private val repository: ThirdPartyAccountRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher
) : ViewModel() {
    /**
     * All view states, failures and Processing markers go through this one stream, so its current
     * value also serves as the in-flight guard for both requests.
     */
    private val viewStateData = MutableLiveData<ViewModelResult<ViewState>>()
    companion object {
        private val logger = LoggerFactory.getLogger(ThirdPartyAccountLoginViewModel::class.java.simpleName)
    }
    /**
     * Holds only the countdown subscription. startCodeTimer replaces it and cancelCodeTimer
     * disposes it.
     */
    private var disposable: CompositeDisposable? = null
    /**
     * Sent with the code in sendValidateV2 and echoed back in ValidateAccountAssociatedViewState.
     */
    private var identifier: String? = null
    private var countryCode: String? = null
    private var timerRunning: Boolean = false
    /**
     * Last code accepted by validateWrap. sendValidateV2 reads it from this field inside its
     * coroutine rather than taking it as a parameter.
     */
    private var code: String = ""
    val viewState: LiveData<ViewModelResult<ViewState>>
        get() = viewStateData

    sealed class ViewState {
        object ValidateCreateNewAccountSuccessViewState : ViewState()
        data class ValidateAccountAssociatedViewState(val phoneNumStr: String) : ViewState()
        object ValidationSuccessViewState : ViewState()
        /**
         * Seconds left in the countdown, posted from 59 down to 1.
         */
        data class CodeTimerSuccess(val time: Int) : ViewState()
        object CancelCodeTimer : ViewState()
        object CodeStrError : ViewState()
        object LoginSuccess : ViewState()
        data class LoginTypeTipStr(val mCharSequence: CharSequence, val isShowValidationSms: Boolean) :
            ViewState()
    }

    /**
     * Called from the coroutine on the injected dispatcher, so it uses postValue rather than
     * setting the value directly.
     */
    private fun handleValidationV1Success(loginType: LoginType) {
        logger.debug("loginType ${loginType}, User send validation v1 successfully")
        viewStateData.postValue(ViewModelResult.Success.forEvent(ViewState.ValidationSuccessViewState))
        if (loginType == LoginType.PHONE || loginType == LoginType.WECHAT) {
            startCodeTimer()
        }
    }

    /**
     * Cancels any earlier countdown first so two timers never post at once. interval emits ticks
     * 0, 1, 2… one second apart, starting after one second. Tick 0 posts 59 and tick 59 posts 1.
     * Tick 60 gives 0, so about 61 seconds after the start the timer stops and CancelCodeTimer is
     * posted.
     */
    private fun startCodeTimer() {
        cancelCodeTimer()
        disposable = CompositeDisposable()
        disposable?.run {
            //start timer
            add(
                Observable
                    .interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { timer ->
                        // counts down from 60 seconds
                        val timeLeft = 60 - timer
                        if (timeLeft > 0) {
                            viewStateData.postValue(
                                ViewModelResult.Success.forEvent(ViewState.CodeTimerSuccess(timeLeft.toInt()))
                            )
                        } else {
                            // Disposes the composite from inside its own subscriber, which stops
                            // further ticks.
                            disposable?.dispose()
                            timerRunning = false
                            viewStateData.postValue(ViewModelResult.Success.forEvent(ViewState.CancelCodeTimer))
                        }
                    }
            )
        }
    }

    /**
     * For WeChat, the v1 request carries no access token, phone number, area code or language.
     */
    fun sendValidation(loginType: LoginType) {
        when (loginType) {
            LoginType.PHONE, LoginType.GOOGLE, LoginType.EMAIL, LoginType.APPLE -> TODO("don't need to implement it now")
            LoginType.WECHAT -> {
                logger.debug("send code for wechat")
                sendValidationV1(loginType, null, null, null, null)
            }
        }
    }

    /**
     * Only the length is checked, not the characters. For example, "12345" posts CodeStrError and
     * returns without storing the code or sending anything.
     */
    fun validateWrap(code: String, loginType: LoginType) {
        if (code.length != 6) {
            viewStateData.postValue(
                ViewModelResult.Success.forEvent(ViewState.CodeStrError)
            )
            return
        }

        this.code = code

        when (loginType) {
            LoginType.PHONE, LoginType.GOOGLE, LoginType.EMAIL, LoginType.APPLE -> logger.debug("submit to validate unsupported type")
            LoginType.WECHAT -> sendValidateV2(ValidationType.PHONE)
        }
    }

    private fun sendValidateV2(type: ValidationType) {
        logger.debug("User send validate v2 with identifier : $identifier")
        // A second submit while a request is running is ignored. Because the next line sets the
        // value directly, this method must run on the main thread.
        if (viewStateData.value is ViewModelResult.Processing) return
        viewStateData.value = ViewModelResult.Processing.forEvent("setValidateV2")
        viewModelScope.launch(dispatcher) {
            // countryCode and identifier are null unless getTypeAndTypeStr ran first.
            when (val result = repository.setValidateV2(type, countryCode, identifier, code)) {
                is AuResult.Success -> handleValidateV2Success(result.value)
                is AuResult.Failure -> {
                    // Only ValidateV2Exception carries a code that can be mapped. Any other error
                    // becomes an unknown-error failure with its message.
                    if (result.error is ValidateV2Exception) {
                        handleValidateV2Failure(result.error)
                    } else {
                        viewStateData.postValue(
                            Failure.forEvent(
                                result.error.message,
                                PolyAuthException.ValidateUnknowErrorException(
                                    result.error.message
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The x-access-token header is saved to the config before the branch, so all three resolutions
     * store it, even a null one.
     */
    private fun handleValidateV2Success(result: ValidateResponse) {
        logger.debug("send validate v2 successfully, the result is ${result.resolution}")
        val headers = result.headers
        val accToken = headers.get("x-access-token")
        LunaConfig.getConfig().setAccessToken(accToken)
        when (result.resolution) {
            ValidateResponseType.VALIDATE_ACCOUNT_CREATED -> {
                timerRunning = false
                // The code was accepted, so the resend countdown is no longer needed.
                cancelCodeTimer()
                viewStateData.postValue(
                    ViewModelResult.Success.forEvent(ViewState.ValidateCreateNewAccountSuccessViewState)
                )
            }
            ValidateResponseType.VALIDATE_ACCOUNT_ASSOCIATED -> {
                timerRunning = false
                cancelCodeTimer()
                viewStateData.postValue(
                    ViewModelResult.Success.forEvent(ViewState.ValidateAccountAssociatedViewState(identifier ?: ""))
                )
            }
            ValidateResponseType.VALIDATE_LOGGED_IN_TO_PREVIOUS_ACCOUNT -> {
                timerRunning = false
                cancelCodeTimer()
                // The user record is parsed from the token's own JSON content. The raw token is
                // then set on the response so that the User built from it carries the token.
                val user = BrabeFenUtils.parseAccessTokenToJson(accToken)

                val loginResponse = GsonSingleton.get().fromJson(
                    user,
                    BrabeFenAPIClient.LoginResponse::class.java
                )
                loginResponse.accessToken = accToken

                // Login successful
                User.setCurrentUser(User(loginResponse))

                // Marks validation complete before the screen is told that login succeeded.
                BrabeFenUtils.fullyValidated()
                viewStateData.postValue(ViewModelResult.Success.forEvent(ViewState.LoginSuccess))
            }
        }
    }

    /**
     * Does nothing when no timer has started. A disposed composite stays disposed, so
     * startCodeTimer always creates a fresh one.
     */
    fun cancelCodeTimer() {
        disposable?.dispose()
    }

    /**
     * Stops the countdown so it no longer posts to this LiveData once the ViewModel is gone.
     */
    override fun onCleared() {
        super.onCleared()
        cancelCodeTimer()
    }

    private fun handleValidateV2Failure(response: ValidateV2Exception) {
        logger.error("send validate v2 failed, the error code is ${response.code}")
        // Maps codes to failure types. For example, 404 or 412 gives a code error, 400 gives a
        // phone error, and a code such as 500 gives an unknown error.
        when (response.code) {
            404, 412 -> {
                viewStateData.postValue(
                    Failure.forEvent(
                        response.message,
                        PolyAuthException.ValidateCodeErrorException(response.message)
                    )
                )
            }
            400 -> {
                viewStateData.postValue(
                    Failure.forEvent(
                        response.message,
                        PolyAuthException.ValidatePhoneErrorException(response.message)
                    )
                )
            }
            else -> viewStateData.postValue(
                Failure.forEvent(
                    response.message,
                    PolyAuthException.ValidateUnknowErrorException(response.message)
                )
            )
        }
    }

    /**
     * Uses the same Processing guard as sendValidateV2. Because it sets the value directly, it
     * must be called on the main thread.
     */
    private fun sendValidationV1(
        loginType: LoginType,
        accessToken: String?,
        phoneNumber: String?,
        areaCode: String?,
        language: String?
    ) {
        if (viewStateData.value is ViewModelResult.Processing) return
        viewStateData.value = ViewModelResult.Processing.forEvent("setValidationV1")
        viewModelScope.launch(dispatcher) {
            when (val result = repository.setValidationV1(
                loginType, accessToken, phoneNumber, areaCode, language
            )) {
                is AuResult.Success -> handleValidationV1Success(loginType)
                is AuResult.Failure -> handleValidationV1Failure(loginType, result.error)
            }
        }
    }

    /**
     * Runs on the injected dispatcher. For PHONE and WECHAT it posts exactly one failure, then
     * still starts the countdown.
     */
    private fun handleValidationV1Failure(loginType: LoginType, error: Throwable) {
        logger.error("loginType ${loginType}, User send validation v1 failed, the error is $error")
        when (loginType) {
            LoginType.PHONE, LoginType.WECHAT -> {
                var hasError = false
                (error.cause as? HttpException)?.let {
                    if (it.code() == 429) {
                        // add multiple click message errors
                        viewStateData.postValue(
                            Failure.forEvent(
                                error.message,
                                PolyAuthException.ValidationPhoneMessageTooMany(error.message)
                            )
                        )
                        // Prevents the generic send failure below from overwriting the
                        // too-many-requests failure.
                        hasError = true
                    }
                }
                if (!hasError) {
                    viewStateData.postValue(
                        Failure.forEvent(
                            error.message,
                            PolyAuthException.SendFailException(error.message)
                        )
                    )
                }

                // The countdown starts even after a failed send, so the resend wait applies either
                // way.
                startCodeTimer()
            }
            else -> viewStateData.postValue(
                Failure.forEvent(error.message, PolyAuthException.SendFailException(error.message))
            )
        }
    }

    /**
     * The identifier and country code are stored for every type before the branch, even though
     * only WECHAT produces a tip.
     */
    fun getTypeAndTypeStr(
        context: Context,
        type: LoginType,
        loginValue: String? = null,
        countryStr: String? = null
    ) {
        // Kept for sendValidateV2, which sends them with the code.
        identifier = loginValue
        countryCode = countryStr
        when (type) {
            LoginType.PHONE -> {
                TODO("don't need to implement it now")
            }
            LoginType.GOOGLE -> {
                TODO("don't need to implement it now")
            }
            LoginType.EMAIL -> {
                TODO("don't need to implement it now")
            }
            LoginType.WECHAT -> {
                // Joins the tip and the details strings with a blank line between them.
                val charSequence = Truss()
                    .append(context.getString(R.string.validation_wechat_tip))
                    .append("\n\n")
                    .append(context.getString(R.string.validation_wechat_details))
                    .build()

                // Passes true for isShowValidationSms together with the tip text.
                viewStateData.postValue(
                    ViewModelResult.Success.forEvent(
                        ViewState.LoginTypeTipStr(
                            charSequence,
                            true
                        )
                    )
                )
            }
            LoginType.APPLE -> {
                TODO("don't need to implement it now")
            }
        }
    }
}
