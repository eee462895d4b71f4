/*
 * Drives the phone-number change in two steps. sendPhoneValidationCode trades the session for a
 * step token for the new number and has a code sent under it, then keeps the returned token in
 * stepTokens and stamps the send time. validatePhoneCode later checks the typed code under that
 * kept token. Each outcome is posted to result with postValue, because the work runs on the
 * injected dispatcher and not on the main thread. CountdownEncryptSharedPreferences is initialised
 * at construction because the send stamp and getElapsedTime both go through it.
 */
package com.brabefen.luna.ui.settings.user.userSettings

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaExecuteAction
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.system.sharedPreferences.CountdownEncryptSharedPreferences
import com.brabefen.luna.ui.settings.user.password.usecase.UserIdentifyType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.i18n.phonenumbers.Phonenumber
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The account settings' changes that go through the cloud: a new phone number (a code is sent to
 * it under the step token of the change, and the checked code makes it the account's) and a new
 * profile picture. Each outcome is posted to [result].
 */
@HiltViewModel
class UserSettingViewModel @Inject constructor(
    application: Application,
    private val userSettingRepository: UserSettingRepository,
    private val recaptchaHelper: RecaptchaHelper,
    @IODispatcher val dispatcher: CoroutineDispatcher,
) : AndroidViewModel(application) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(UserSettingViewModel::class.java)
    }

    /**
     * The activity observes this. Each success carries a ViewState, and each failure carries an
     * UserSettingException that picks its message.
     */
    val result = MutableLiveData<ViewModelResult<ViewState>>()

    /** The step token under which the code sent to each number is checked. */
    private val stepTokens = mutableMapOf<String, String>()

    /**
     * Must run before any countdown is saved or read below.
     */
    init {
        CountdownEncryptSharedPreferences.init(application)
    }

    sealed class ViewState {
        data class SendingPhoneCode(val phoneNumber: String) : ViewState()

        /** A code went to [phoneNumber] [elapsedSeconds] ago; [isPending]: sent before, not just now. */
        data class SendPhoneCodeSuccess(val phoneNumber: String, val elapsedSeconds: Long, val isPending: Boolean) : ViewState()
        data class PhoneNumberVerified(val phoneNumber: String) : ViewState()
        data class UploadPictureSuccess(val pictureUri: String) : ViewState()
    }

    /**
     * Passed as the exception of a failure; the activity turns each value into its message.
     */
    enum class UserSettingException {
        USER_PHONE_IS_EMPTY,
        SEND_PHONE_CODE_ERROR,
        PHONE_CODE_INVALID,
        UPLOAD_PHOTO_ERROR,
    }

    /**
     * A null number, which the activity passes when the input does not parse, is handed on
     * unchanged.
     */
    fun setPhoneNumber(number: Phonenumber.PhoneNumber?) {
        viewModelScope.launch(dispatcher) { SetPhoneNumberCoroutine(number, this@UserSettingViewModel)() }
    }

    fun uploadPicture(context: Context, uri: Uri) {
        viewModelScope.launch(dispatcher) { UploadPictureCoroutine(context, uri, this@UserSettingViewModel)() }
    }

    /** Seconds since a code was sent to [phoneNumber]; [Long.MAX_VALUE] when none was sent for this change. */
    fun getElapsedTime(phoneNumber: String): Long {
        // The tokens live only in memory while the send stamps are persisted. After the process
        // restarts, a number with a saved stamp still answers MAX_VALUE until a code is sent to it
        // again.
        if (phoneNumber !in stepTokens) return Long.MAX_VALUE
        // The stored elapsed milliseconds become whole seconds, for example 90500 ms gives 90.
        return TimeUnit.MILLISECONDS.toSeconds(CountdownEncryptSharedPreferences.getElapsedTime(countdownKey(phoneNumber)))
    }

    /**
     * Chains two calls. A failed exchange is passed on as the result of the send, so a single
     * branch below reports both failures.
     */
    suspend fun sendPhoneValidationCode(phoneNumber: String) {
        val type = UserIdentifyType.PHONE.value
        val sent = when (val step = userSettingRepository.exchangeSessionForStepToken(phoneNumber, type)) {
            is AuResult.Success -> userSettingRepository.phoneValidation(
                step.value.stepToken, phoneNumber, recaptchaHelper, step.value.requireReCaptcha, RecaptchaExecuteAction.LOGIN
            )
            is AuResult.Failure -> step
        }
        when (sent) {
            is AuResult.Success -> {
                // Overwrites any earlier token for the same number, so after a resend only the
                // latest code's token is checked.
                stepTokens[phoneNumber] = sent.value.stepToken
                // elapsedRealtime counts from boot and ignores changes to the wall clock, so the
                // countdown cannot be moved by changing the time.
                CountdownEncryptSharedPreferences.saveElapsedRealtime(countdownKey(phoneNumber), SystemClock.elapsedRealtime())
                // Zero seconds and not pending: the code went out just now.
                result.postValue(ViewModelResult.Success.forEvent(ViewState.SendPhoneCodeSuccess(phoneNumber, 0, false)))
            }
            is AuResult.Failure -> {
                logger.error("Could not send a code to the new phone number", sent.error)
                // The error's message may be null; the tag alone decides what the activity shows.
                result.postValue(ViewModelResult.Failure.forEvent(sent.error.message, exception = UserSettingException.SEND_PHONE_CODE_ERROR))
            }
        }
    }

    /**
     * Runs the whole send again, including a fresh exchange for a step token.
     */
    fun resendPhoneCode(phoneNumber: String) {
        viewModelScope.launch(dispatcher) { sendPhoneValidationCode(phoneNumber) }
    }

    fun validatePhoneCode(phoneNumber: String, code: String) {
        viewModelScope.launch(dispatcher) {
            // A number with no kept token is still sent, with an empty token.
            val stepToken = stepTokens[phoneNumber].orEmpty()
            when (val checked = userSettingRepository.validateCode(stepToken, UserIdentifyType.PHONE.value, phoneNumber, code)) {
                is AuResult.Success -> {
                    // Once the code is accepted the token is dropped, so getElapsedTime answers
                    // MAX_VALUE for this number afterwards.
                    stepTokens.remove(phoneNumber)
                    // Updates the in-memory user, if one is signed in, so screens that read it
                    // show the new number.
                    User.currentUser()?.phoneNumber = phoneNumber
                    result.postValue(ViewModelResult.Success.forEvent(ViewState.PhoneNumberVerified(phoneNumber)))
                }
                is AuResult.Failure -> {
                    logger.error("The phone code was not taken", checked.error)
                    result.postValue(ViewModelResult.Failure.forEvent(checked.error.message, exception = UserSettingException.PHONE_CODE_INVALID))
                }
            }
        }
    }

    /**
     * One key per number, so the countdowns of different numbers keep separate stamps.
     */
    private fun countdownKey(phoneNumber: String) = "countdown_key_$phoneNumber"
}
