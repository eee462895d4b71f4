/*
 * Runs one check of the current password on the injected dispatcher for each validatePassword
 * call. It first hides any wrong-password banner, raises the spinner in uiState while the
 * repository call runs, then routes the outcome. Success and banner changes go out as events on
 * eventFlow, while the spinner and the generic alert stay in uiState until onDismissErrorDialog
 * clears the alert.
 */
package com.brabefen.luna.ui.settings.user.password.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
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

/**
 * Checks the signed-in user's current password with the server. A right one hands on the step token
 * of the password change; a refused one shows the wrong-password banner; any other failure the
 * generic error alert.
 */
@HiltViewModel
class VerifyPasswordViewModel @Inject constructor(
    private val userSettingRepository: UserSettingRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Lasting flags live here, so the screen redraws them after recreation, unlike the events
     * below.
     */
    private val mutableUiState = MutableStateFlow(VerifyPasswordUiState())
    val uiState = mutableUiState.asStateFlow()

    /**
     * Buffered, so send rarely suspends, and events sent while nothing collects wait for the next
     * collector; receiveAsFlow hands each event to one collector only.
     */
    private val eventChannel = Channel<VerifyPasswordEvent>(Channel.BUFFERED)
    val eventFlow = eventChannel.receiveAsFlow()

    /**
     * Read only when a check starts, so typing during a running check does not change what is
     * sent.
     */
    val passwordState = mutableStateOf("")

    /** Whether the wrong-password banner is showing. */
    var bannerState = false

    fun validatePassword() {
        viewModelScope.launch(dispatcher) {
            // Hides the banner from the previous wrong try before the new check runs; the flag
            // keeps the hide event from going out twice.
            if (bannerState) {
                bannerState = false
                eventChannel.send(VerifyPasswordEvent.UpdateBannerStatus(false))
            }
            mutableUiState.update { it.copy(isLoadingShow = true) }
            val result = userSettingRepository.verifyPassword(passwordState.value)
            // The spinner comes down before any banner, event or alert is shown.
            mutableUiState.update { it.copy(isLoadingShow = false) }
            when (result) {
                is AuResult.Success -> eventChannel.send(VerifyPasswordEvent.VerifyVerifyPasswordSuccess(result.value.stepToken))
                is AuResult.Failure -> {
                    val error = result.error
                    // A refused password comes back as a client status, for example 401 or 403,
                    // and shows the banner. A 500, or a failure that is not an HttpException such
                    // as no network, is logged and shows the generic alert instead.
                    if (error is HttpException && error.code() in 400..499) {
                        bannerState = true
                        eventChannel.send(VerifyPasswordEvent.UpdateBannerStatus(true))
                    } else {
                        logger.error("Could not verify the password", error)
                        mutableUiState.update { it.copy(isShowCommonErrorDialog = true) }
                    }
                }
            }
        }
    }

    /**
     * Clears only the alert flag; the spinner is left as it is.
     */
    fun onDismissErrorDialog() {
        mutableUiState.update { it.copy(isShowCommonErrorDialog = false) }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(VerifyPasswordViewModel::class.java)
    }
}
