/*
 * Drives the create-password screen. The two text fields live in Compose state, every edit resets
 * the error flags, and onUpdatePassword checks strength, then checks that both entries match, and
 * only then sends the password with the route's step token. Lasting looks go through uiState,
 * while one-shot outcomes such as success, errors and leaving go through a buffered channel that
 * the screen collects.
 */
package com.brabefen.luna.ui.settings.user.password.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.password.PasswordUtils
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

/**
 * Sets a new password: it must be strong (the sign-up rule) and typed twice alike, then the server
 * takes it under the step token of the password check (none when the account had no password).
 */
@HiltViewModel
class UpdatePasswordViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val userSettingRepository: UserSettingRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /** The step token of the route (PasswordNavigation.CreateNewPasswordScreen). */
    private val stepToken: String? = savedStateHandle.get<String>("stepToken")

    private val mutableUiState = MutableStateFlow(UpdatePasswordUiState())
    val uiState = mutableUiState.asStateFlow()

    /**
     * Buffered, so events sent while nobody collects wait instead of being lost; receiveAsFlow
     * hands each event to one collector only.
     */
    private val eventChannel = Channel<UpdatePasswordEvent>(Channel.BUFFERED)
    val eventFlow = eventChannel.receiveAsFlow()

    /**
     * Kept as Compose state for the text fields rather than in uiState.
     */
    val passwordState = mutableStateOf("")
    val confirmPasswordState = mutableStateOf("")

    fun onPasswordChanged(password: String) {
        passwordState.value = password
        onInputChanged()
    }

    fun onConfirmPasswordChanged(password: String) {
        confirmPasswordState.value = password
        onInputChanged()
    }

    /**
     * Any edit clears both error marks and brings the description back; the button is on only when
     * both fields hold text, so "abc" and "" leave it off.
     */
    private fun onInputChanged() {
        mutableUiState.update {
            it.copy(
                isEnableSubmitButton = passwordState.value.isNotEmpty() && confirmPasswordState.value.isNotEmpty(),
                isPasswordShowError = false,
                isConfirmPasswordShowError = false,
                isShowDescription = true,
            )
        }
    }

    /** Leaving with something typed asks first. */
    fun onBackPressed() {
        if (passwordState.value.isEmpty() && confirmPasswordState.value.isEmpty()) {
            // send suspends, hence the coroutine; with nothing typed, the screen leaves at once.
            viewModelScope.launch { eventChannel.send(UpdatePasswordEvent.FinishCreatePassword) }
        } else {
            mutableUiState.update { it.copy(isShowQuitDialog = true) }
        }
    }

    fun dismissQuitDialog() {
        mutableUiState.update { it.copy(isShowQuitDialog = false) }
    }

    /**
     * The password is read at the tap, but the confirmation is read later, inside the coroutine.
     */
    fun onUpdatePassword() {
        val password = passwordState.value
        viewModelScope.launch(dispatcher) {
            when {
                // Strength is checked first, so a weak password that also doesn't match shows only
                // the strength error.
                PasswordUtils.passwordStrength(password) < 4 -> {
                    mutableUiState.update { it.copy(isPasswordShowError = true, isShowDescription = false) }
                    eventChannel.send(UpdatePasswordEvent.PasswordInvalid)
                }
                // A mismatch marks both fields.
                password != confirmPasswordState.value -> {
                    mutableUiState.update {
                        it.copy(isPasswordShowError = true, isConfirmPasswordShowError = true, isShowDescription = false)
                    }
                    eventChannel.send(UpdatePasswordEvent.PasswordDoNotMatch)
                }
                else -> {
                    // The spinner brackets the call and is hidden before the outcome is shown.
                    mutableUiState.update { it.copy(isLoadingShow = true) }
                    // stepToken may be null, as when the account had no password.
                    val result = userSettingRepository.updatePassword(stepToken, password)
                    mutableUiState.update { it.copy(isLoadingShow = false) }
                    // Only a Failure shows the alert; any other result counts as success.
                    if (result is AuResult.Failure) {
                        logger.error("Could not set the password", result.error)
                        mutableUiState.update { it.copy(isShowCommonErrorAlert = true) }
                    } else {
                        eventChannel.send(UpdatePasswordEvent.CreatePasswordSuccess)
                    }
                }
            }
        }
    }

    fun onDismissErrorAlert() {
        mutableUiState.update { it.copy(isShowCommonErrorAlert = false) }
    }

    /**
     * Clears the error marks as an edit does, but leaves the submit button as it is.
     */
    fun onBannerDismiss() {
        mutableUiState.update { it.copy(isPasswordShowError = false, isConfirmPasswordShowError = false, isShowDescription = true) }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(UpdatePasswordViewModel::class.java)
    }
}
