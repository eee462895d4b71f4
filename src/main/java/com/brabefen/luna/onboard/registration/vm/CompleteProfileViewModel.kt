/*
 * Keeps the name form in a private MutableStateFlow exposed read-only as uiState, where every
 * change goes through update and copy. submit saves the names on the injected dispatcher and
 * writes the outcome back as flags, which the screen must clear with dismissCommonError and
 * onSuccessHandled.
 */
package com.brabefen.luna.onboard.registration.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.onboard.common.usecase.UpdateUserNameUseCase
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The complete-profile step of sign-up: the first and last name, saved to the new account. */
@HiltViewModel
class CompleteProfileViewModel @Inject constructor(
    private val updateUserNameUseCase: UpdateUserNameUseCase,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(CompleteProfileUiState())
    val uiState: StateFlow<CompleteProfileUiState> = mutableUiState.asStateFlow()

    fun onFirstNameChange(value: String) = mutableUiState.update { it.copy(firstNameValue = value) }

    fun onLastNameChange(value: String) = mutableUiState.update { it.copy(lastNameValue = value) }

    fun submit() {
        val state = mutableUiState.value
        // Blank names, or a request already running, make the call do nothing.
        if (!state.canSubmit() || state.isProcessing) return
        mutableUiState.update { it.copy(isProcessing = true) }
        viewModelScope.launch(dispatcher) {
            // Sends the snapshot taken before launch, trimmed: "  Ana " goes out as "Ana".
            val result = updateUserNameUseCase(state.firstNameValue.trim(), state.lastNameValue.trim())
            mutableUiState.update {
                // One update clears processing and sets at most one flag; a result that is neither
                // Success nor Failure sets neither.
                it.copy(isProcessing = false, updateUserNameSuccess = result is AuResult.Success, showCommonError = result is AuResult.Failure)
            }
        }
    }

    fun dismissCommonError() = mutableUiState.update { it.copy(showCommonError = false) }

    /** Once the next screen has been opened, a recomposition must not open it again. */
    fun onSuccessHandled() = mutableUiState.update { it.copy(updateUserNameSuccess = false) }
}
