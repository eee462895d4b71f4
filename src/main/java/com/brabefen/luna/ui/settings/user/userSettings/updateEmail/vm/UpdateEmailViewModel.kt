/*
 * Typing goes through onInputEmail into the state flow, and submitEmail reads that text, checks
 * its format and then makes two calls in order: the signed-in session is exchanged for a step
 * token, and a code is sent to the new address under that token. Lasting screen state lives in the
 * StateFlow, while one-shot outcomes go through a buffered channel. The channel delivers each
 * event once to a collector and holds events sent while none is collecting. An alert flag set by
 * the failure path stays on until hideCommonErrorDialog clears it.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.ui.settings.user.password.usecase.UserIdentifyType
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.VerifyEmailActivity
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.usecase.VerifyUserInfoUseCase
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import dagger.hilt.android.lifecycle.HiltViewModel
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
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * The new-email screen: a well-formed address gets the step token of the change from the signed-in
 * session, and a code is sent to it; the code screen then checks it under that step. The current
 * address comes with the activity's intent ([VerifyEmailActivity.USER_EMAIL]).
 */
@HiltViewModel
class UpdateEmailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val userSettingRepository: UserSettingRepository,
    private val verifyUserInfoUseCase: VerifyUserInfoUseCase,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * The current address comes from the saved state handle, so it is null when the intent carried
     * no such extra.
     */
    private val mutableUiState = MutableStateFlow(
        UpdateEmailUIState(email = savedStateHandle.get<String>(VerifyEmailActivity.USER_EMAIL))
    )
    val uiState: StateFlow<UpdateEmailUIState> = mutableUiState.asStateFlow()

    /**
     * With a buffer, send suspends only when the buffer is full; receiveAsFlow hands each event to
     * one collector, not to every collector.
     */
    private val eventChannel = Channel<UpdateEmailEventFlow>(Channel.BUFFERED)
    val eventFlow: Flow<UpdateEmailEventFlow> = eventChannel.receiveAsFlow()

    fun onInputEmail(value: String) {
        // The button turns on for any non-blank text: "   " keeps it off, while "abc" turns it on
        // even though the format is only checked in submitEmail.
        mutableUiState.update { it.copy(newEmail = value, isEnableSubmitButton = value.isNotBlank()) }
    }

    fun submitEmail() {
        val newEmail = uiState.value.newEmail?.trim().orEmpty()
        viewModelScope.launch(dispatcher) {
            // The keyboard is hidden on every tap, including taps whose address is then rejected.
            eventChannel.send(UpdateEmailEventFlow.HideKeyboard)
            // A malformed address ends here: the spinner is never shown and no network call is
            // made.
            if (!BrabeFenUtils.isValidEmail(newEmail)) {
                eventChannel.send(UpdateEmailEventFlow.OnEmailInvalid)
                return@launch
            }
            mutableUiState.update { it.copy(isLoadingShow = true) }
            val type = UserIdentifyType.EMAIL.value
            // A failed exchange becomes the result itself, so the send step is skipped and both
            // kinds of failure are handled by the single branch below.
            val result = when (val step = userSettingRepository.exchangeSessionForStepToken(newEmail, type)) {
                is AuResult.Success -> verifyUserInfoUseCase
                    .identifierValidation(type, step.value.stepToken, newEmail, step.value.requireReCaptcha)
                is AuResult.Failure -> step
            }
            // The spinner is cleared before the outcome is sent, on both the success and the
            // failure path.
            mutableUiState.update { it.copy(isLoadingShow = false) }
            when (result) {
                is AuResult.Success -> eventChannel.send(
                    UpdateEmailEventFlow.EmailValidateSuccess(result.value.stepToken, newEmail, result.value.requireReCaptcha)
                )
                is AuResult.Failure -> {
                    val error = result.error
                    // HTTP 429 becomes the max-attempt event, with no log entry and no alert; any
                    // other error is logged and raises the common alert.
                    if (error is HttpException && error.code() == 429) {
                        eventChannel.send(UpdateEmailEventFlow.OnReachMaxAttempt)
                    } else {
                        LOG.error("Could not send a code to the new email", error)
                        mutableUiState.update { it.copy(isShowCommonError = true) }
                    }
                }
            }
        }
    }

    /**
     * The dismissed alert resets the flag, so the next failure can raise it again.
     */
    fun hideCommonErrorDialog() {
        mutableUiState.update { it.copy(isShowCommonError = false) }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(UpdateEmailViewModel::class.java)
    }
}
