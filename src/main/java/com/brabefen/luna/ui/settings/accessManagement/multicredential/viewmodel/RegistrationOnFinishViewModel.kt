/*
 * Drives a screen that names a credential after registration: it loads the credential's current
 * name, checks the user's edits, and saves the final name through AccessControlRepository. Lock,
 * user and credential type are read from SavedStateHandle at construction, but slot must be
 * assigned by the caller before initCredentialName or saveCredentialName runs. Both repository
 * methods launch on the injected dispatcher and write into one MutableStateFlow, which the UI
 * reads through viewState. initCredentialName passes the loaded name into onRenameCredential, so
 * its rename state carries isInitial = true. saveCredentialName does not start while another
 * non-initialization operation is marked Processing.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.common.model.NameErrorType
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialListResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.MultiCredentialException
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.UpdateCredentialRequest
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.UpdateCredentialType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.util.orDefault
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class RegistrationOnFinishViewModel @Inject constructor(
    @IODispatcher val dispatcher: CoroutineDispatcher,
    val accessControlRepository: AccessControlRepository,
    savedStateHandle: SavedStateHandle) : ViewModel() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(RegistrationOnFinishViewModel::class.java.simpleName)
    }

    /**
     * Delegates.notNull throws IllegalStateException if slot is read before it is assigned;
     * saveCredentialName always reads it, and initCredentialName reads it whenever the loaded list
     * is not empty.
     */
    var slot by Delegates.notNull<Int>()
    /**
     * A missing key falls back to an empty string, which is passed unchanged to both repository
     * calls; the same holds for userExtra below.
     */
    private val lockExtra = savedStateHandle["com.brabefen.lock_extras_key"] ?: ""
    private val userExtra = savedStateHandle["com.brabefen.user_extras_key"] ?: ""
    /**
     * Lowercased with Locale.ROOT before each repository call, so NONE becomes "none" whatever the
     * device locale is; NONE is also the value used when the key is absent.
     */
    private val credentialType: CredentialType =
        savedStateHandle["com.brabefen.credential_extras_key"] ?: CredentialType.NONE

    /**
     * Starts as a Success event that wraps Initialization; each update in this class ignores the
     * previous value and replaces it.
     */
    private val mutableViewState =
        MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Success.forEvent(ViewState.Initialization))
    val viewState: StateFlow<ViewModelResult<ViewState>> = mutableViewState.asStateFlow()


    /**
     * States the rename screen can show: the starting placeholder, the checked name being edited,
     * and the confirmation after a successful save.
     */
    sealed class ViewState {
        data object Initialization : ViewState()
        // onRenameCredential sets isError and credentialNameErrorType together, and sets
        // saveButtonEnable only when no error is found.
        data class RenameCredentialState(
            val credentialName: String = "",
            val isError: Boolean = false,
            val credentialNameErrorType: NameErrorType? = null,
            val saveButtonEnable: Boolean = false,
            val isInitial: Boolean = false
        ) : ViewState()

        data object RenameCredentialSuccess : ViewState()
    }

    /**
     * Tag placed in the Processing result while a rename request is in flight;
     * RenameCredentialProcess is its only value.
     */
    enum class CredentialListProcessType {
        RenameCredentialProcess
    }

    fun initCredentialName() {
        // Bound to viewModelScope, so the query and its retry delay are cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch(dispatcher) {
            logger.debug("Querying credential default name")
            // Query the credential list, retrying after a delay when it fails or throws
            val maxAttempts = 2
            val retryDelayMs = 1000L
            var attempts = 0
            var lastResult: AuResult<CredentialListResponse>? = null
            var lastError: Throwable? = null
            // With maxAttempts 2 and a 1000 ms delay, a failed first call raises attempts to 1,
            // waits one second and tries again. A second failure raises attempts to 2, skips the
            // delay and ends the loop. A Success breaks out at once.
            while (attempts < maxAttempts) {
                try {
                    val queryResult = accessControlRepository.getMultiCredentialList(
                        lockExtra,
                        userExtra,
                        credentialType.name.lowercase(Locale.ROOT)
                    )
                    // A returned result is kept even if a later attempt throws, because the check
                    // after the loop prefers any returned result over lastError.
                    lastResult = queryResult
                    lastError = null
                    if (queryResult is AuResult.Success) {
                        break
                    }
                    if (++attempts < maxAttempts && retryDelayMs > 0) {
                        delay(retryDelayMs)
                    }
                } catch (e: CancellationException) {
                    // Cancellation and interruption are rethrown rather than counted as failed
                    // attempts, since the generic Exception catch below would otherwise swallow
                    // them and keep retrying.
                    throw e
                } catch (e: InterruptedException) {
                    throw e
                } catch (e: Exception) {
                    KTLOG.warn("Execution Failed", e)
                    lastError = e
                    if (++attempts < maxAttempts && retryDelayMs > 0) {
                        delay(retryDelayMs)
                    }
                }
            }
            // lastResult is null only when every attempt threw; in that case the coroutine ends
            // with an exception instead of emitting a state.
            val result = lastResult ?: throw lastError.orDefault("Execution failed after $maxAttempts attempts")

            when (result) {
                is AuResult.Success -> {
                    // getCredentialList narrows the response to the current credentialType, and
                    // the entry whose slot equals this ViewModel's slot supplies the name.
                    with(CredentialListResponse.getCredentialList(result.value, credentialType)) {
                        val credential = if (isNotEmpty()) {
                            find { credentialResponse ->
                                credentialResponse.slot == slot
                            }
                        } else {
                            logger.debug("Querying credential: credential is empty")
                            null
                        }
                        // If no entry matches the slot, nothing is emitted and the view state is
                        // left unchanged.
                        credential?.let { credentialResponse ->
                            logger.debug("Querying credential: Found credential with slot id: $slot")
                            // checkEmpty keeps its default of false here, so a blank stored name
                            // is not reported as ALL_EMPTY_SPACE when first shown.
                            onRenameCredential(credentialResponse.name, isInitial = true)
                        }
                    }
                }

                is AuResult.Failure -> {
                    // A Failure that remains after both attempts is only logged; no state is
                    // emitted.
                    logger.warn("Querying credential: error ${result.error.message}")
                }
            }
        }
    }

    /*
    credentialName                                   Resulting state
    blank and checkEmpty                         ->  ALL_EMPTY_SPACE error
    trimmed length > 50 with special character   ->  EXCEED_LENGTH_LIMIT_AND_SPECIAL_CHARACTER error
    trimmed length > 50                          ->  EXCEED_LENGTH_LIMIT error
    with special character                       ->  SPECIAL_CHARACTER error
    otherwise                                    ->  valid name, save button enabled
    */
    /**
     * Validates the credential name and emits the matching rename state
     *
     * @param name [String] Credential name, user input
     * @param checkEmpty [Boolean] Whether a blank name is reported as an error
     * @param isInitial [Boolean] Flag to set first initial state of the data
     */
    fun onRenameCredential(name: String, checkEmpty: Boolean = false, isInitial: Boolean = false) {
        // Branch order matters: the combined length and special-character case has to come before
        // the two single checks, or it could never match. Length is measured on the trimmed text,
        // while the special-character test and credentialName use the raw input. For example, two
        // spaces plus 50 letters is 52 characters, but it trims to 50, so it passes the length
        // check.
        val newViewState = when {
            // When checkEmpty is false, a blank name is not an error here and falls through to the
            // remaining checks.
            name.trim().isEmpty() && checkEmpty -> ViewState.RenameCredentialState(
                credentialName = name,
                isError = true,
                credentialNameErrorType = NameErrorType.ALL_EMPTY_SPACE,
                isInitial = isInitial
            )

            name.trim().length > 50 && CredentialResponse.containSpecialChar(name) -> ViewState.RenameCredentialState(
                credentialName = name,
                isError = true,
                credentialNameErrorType = NameErrorType.EXCEED_LENGTH_LIMIT_AND_SPECIAL_CHARACTER,
                isInitial = isInitial
            )

            name.trim().length > 50 -> ViewState.RenameCredentialState(
                credentialName = name,
                isError = true,
                credentialNameErrorType = NameErrorType.EXCEED_LENGTH_LIMIT,
                isInitial = isInitial
            )

            CredentialResponse.containSpecialChar(name) -> ViewState.RenameCredentialState(
                credentialName = name,
                isError = true,
                credentialNameErrorType = NameErrorType.SPECIAL_CHARACTER,
                isInitial = isInitial
            )


            else -> ViewState.RenameCredentialState(
                credentialName = name,
                saveButtonEnable = true,
                isInitial = isInitial
            )


        }

        // Every outcome is emitted as a Success event; validation errors travel inside
        // RenameCredentialState rather than as a Failure result.
        mutableViewState.update { ViewModelResult.Success.forEvent(newViewState) }
    }

    /**
     * Resets the view state to initialization
     */
    fun reset() {
        // Uses forInitialization instead of the forEvent wrapper used by the other emissions here.
        mutableViewState.update { ViewModelResult.Success.forInitialization(ViewState.Initialization) }
    }

    fun saveCredentialName(name: String, isCreate: Boolean) {
        // Only a Processing result tagged with an operation other than INITIALIZATION blocks a new
        // save; a Success or Failure state lets it proceed.
        if (viewState.value is ViewModelResult.Processing && viewState.value.operationType != OperationType.INITIALIZATION) {
            logger.debug("Other api is calling")
            return
        }

        viewModelScope.launch(dispatcher) {
            logger.debug("Rename credential")
            // Processing is set inside the launched block, so it appears only once the dispatcher
            // runs the coroutine.
            mutableViewState.update {
                ViewModelResult.Processing.forEvent(CredentialListProcessType.RenameCredentialProcess)
            }
            // isCreate selects the request type: true sends UPDATE_TYPE_CREATE and false sends
            // UPDATE_TYPE_RENAME. The name is sent as given, without trimming.
            val request = UpdateCredentialRequest(
                credentialType = credentialType.name.lowercase(Locale.ROOT),
                slot = slot,
                name = name,
                updateType = when (isCreate) {
                    true -> UpdateCredentialType.UPDATE_TYPE_CREATE
                    false -> UpdateCredentialType.UPDATE_TYPE_RENAME
                }

            )
            // Called once, with no retry loop or exception handling, unlike the query in
            // initCredentialName.
            when (val result = accessControlRepository.updateCredential(
                lockExtra,
                userExtra,
                request
            )) {
                is AuResult.Success -> {
                    logger.debug("Rename credential successfully")
                    // Replacing Processing with this Success also clears the guard at the top of
                    // this method for later saves.
                    mutableViewState.update {
                        ViewModelResult.Success.forEvent(ViewState.RenameCredentialSuccess)
                    }
                }

                is AuResult.Failure -> {
                    logger.warn("Rename credential Error ${result.error.message}")
                    // The Failure carries the repository's error message with
                    // RenameCredentialError as its error kind, and like the success branch it
                    // replaces the Processing state.
                    mutableViewState.update {
                        ViewModelResult.Failure.forEvent(
                            result.error.message,
                            MultiCredentialException.RenameCredentialError
                        )
                    }
                }
            }
        }
    }
}
