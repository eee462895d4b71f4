/*
 * Holds the e-mail form's state in one StateFlow and performs the save. submit validates the
 * trimmed address, marks loading, and sends the address to the account on the injected dispatcher.
 * It then sets saved or error in one update. The screen reads these flags and calls onErrorShown
 * once it has passed an error on.
 */
package com.brabefen.luna.ui.setup.lock.completed.information

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.Error
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * The e-mail address asked for once a lock is set up by a user the app knows no address of: a well-formed
 * address is stored on the account as its unverified address; a failed call ends in [Error].
 */
@HiltViewModel
class SetupCompletedInformationViewModel @Inject constructor(
    private val api: BrabeFenAPI,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * isInvalid is set only by a failed format check in submit and is cleared by every edit.
     */
    data class State(
        val email: String = "",
        val isInvalid: Boolean = false,
        val isLoading: Boolean = false,
        val isSaved: Boolean = false,
        val error: Error? = null,
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    fun onEmailChange(value: String) = mutableState.update { it.copy(email = value, isInvalid = false) }

    fun submit() {
        val email = state.value.email.trim()
        // A malformed address stops here, before any network call, and loading is left unchanged.
        if (!BrabeFenUtils.isValidEmail(email)) {
            mutableState.update { it.copy(isInvalid = true) }
            return
        }
        // A previous error is cleared as the new attempt starts.
        mutableState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch(dispatcher) {
            val error = try {
                // await suspends on the Rx Single. A response that arrives but is not successful
                // maps to ServerError.
                val response = api.updateUser(JsonObject().apply { addProperty("UnverifiedEmail", email) }).await()
                if (response.isSuccessful) null else Error.ServerError
            } catch (e: IOException) {
                logger.warn("Could not store the e-mail address", e)
                Error.NetworkError
            } catch (e: Exception) {
                logger.warn("Could not store the e-mail address", e)
                Error.UnknownError
            }
            // The locally held user is updated only after the server accepted the address. Without
            // a current user, this step is skipped.
            if (error == null) User.currentUser()?.setUnverifiedEmail(email)
            // Loading is cleared in the same update as the outcome, so the screen never sees
            // loading ended without either saved or an error.
            mutableState.update { it.copy(isLoading = false, isSaved = error == null, error = error) }
        }
    }

    /** The error was shown; a new try starts clean. */
    fun onErrorShown() = mutableState.update { it.copy(error = null) }

    companion object {
        private val logger = LoggerFactory.getLogger(SetupCompletedInformationViewModel::class.java)
    }
}
