/*
 * Backs the description page for one partner account, read from the navigation arguments. Its
 * state pairs that account with one dialog or banner event. showConfirmDelink and dismissDialog
 * only swap the event, while delink shows a spinner, trades the session for a step token on the IO
 * dispatcher, asks the repository to unlink, and ends with a success or failure banner.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.captcha.RecaptchaExecuteAction
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.ui.settings.usecase.GetStepTokenSessionExchangeUseCase
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.linkedAccount.navigation.LinkedAccountNavigation
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** The account the description page is about and the dialog or banner it shows. */
data class LinkedAccountDescriptionUiState(
    val linkedAccount: LinkedAccountModel,
    val uiEvent: LinkedAccountUiEvent? = null,
)

/**
 * The page shown before unlinking the only way the user signs in: it recommends a password, or
 * unlinks the account (navigation argument) anyway.
 */
@HiltViewModel
class LinkedAccountDescriptionViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val userRepository: UserRepository,
    private val getStepTokenSessionExchangeUseCase: GetStepTokenSessionExchangeUseCase,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * The account is fixed at creation; only the event ever changes.
     */
    private val _uiState = MutableStateFlow(
        LinkedAccountDescriptionUiState(LinkedAccountNavigation.DescriptionScreen.from(savedStateHandle).linkedAccountModel)
    )
    val uiState: StateFlow<LinkedAccountDescriptionUiState> = _uiState.asStateFlow()

    fun dismissDialog() = _uiState.update { it.copy(uiEvent = null) }

    fun showConfirmDelink() = _uiState.update { it.copy(uiEvent = LinkedAccountUiEvent.DelinkConfirmDialog(it.linkedAccount)) }

    fun delink() {
        // The type's value serves both as the identifier the step token is asked for and as the
        // account the repository unlinks.
        val type = uiState.value.linkedAccount.type.value
        // Set before launching, so the spinner shows before any network work starts.
        _uiState.update { it.copy(uiEvent = LinkedAccountUiEvent.DelinkingProcessingDialog) }
        viewModelScope.launch(dispatcher) {
            val stepToken = getStepTokenSessionExchangeUseCase(
                BrabeFenUtils.chooseAccessToken(), type, IdentifierType.SOCIAL.type, RecaptchaExecuteAction.UPDATE_IDENTIFIER
            )
            // The && skips delinkAccount when no token came back, so a missing session and a
            // refused unlink end in the same failure banner and log line.
            val event = if (stepToken.isNotEmpty() && userRepository.delinkAccount(stepToken, type) is AuResult.Success) {
                LinkedAccountUiEvent.DelinkSuccessBanner
            } else {
                LOG.error("Failed to delink the {} account", type)
                LinkedAccountUiEvent.FailedToDelinkErrorBanner
            }
            // The outcome replaces the spinner; MutableStateFlow.update can be called from the IO
            // dispatcher's thread.
            _uiState.update { it.copy(uiEvent = event) }
        }
    }

    private companion object {
        val LOG = LoggerFactory.getLogger(LinkedAccountDescriptionViewModel::class.java)
    }
}
