/*
 * Signs in to an existing account with the route's phone number and a password. One IO coroutine
 * chains login, the access token, the user info fetch and persistence. The outcome is reported
 * only through uiState flags. A 401 sets failure. Every other way of failing, including a success
 * that lacks a token or user, sets errorBanner.
 */
package com.brabefen.luna.onboard.third.party.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyWelcomeBack
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/** The welcome-back sign-in: the account's phone number, and what the last attempt gave. */
data class ThirdPartyWelcomeBackUiState(
    val phoneNumber: String = "",
    val loading: Boolean = false,
    val success: Boolean = false,
    /** The password was wrong. */
    val failure: Boolean = false,
    /** The sign-in failed for another reason. */
    val errorBanner: Boolean = false,
)

/** The phone number given already has an account: the user signs in to it with its password. */
@HiltViewModel
class ThirdPartyWelcomeBackViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val userSettingRepository: UserSettingRepository,
    private val userRepository: UserRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * The phone number is fixed from the route at construction and never changes.
     */
    private val mutableUiState = MutableStateFlow(
        ThirdPartyWelcomeBackUiState(phoneNumber = savedStateHandle.toRoute<ThirdPartyWelcomeBack>().phoneNumber)
    )
    val uiState = mutableUiState.asStateFlow()

    fun signIn(password: String) {
        // Clearing the previous outcome first lets a repeated failure flip its flag again, which
        // reruns the screen's effects.
        mutableUiState.update { it.copy(loading = true, failure = false, errorBanner = false) }
        viewModelScope.launch(dispatcher) {
            val phoneNumber = mutableUiState.value.phoneNumber
            val result = userSettingRepository.login(IdentifierType.PHONE.type, phoneNumber, password, Prefs.getInstallID())
            // user is non-null only if login succeeded, the token is non-null and the user info
            // fetch returned a user. The token is stored in config before that fetch.
            val user = (result as? AuResult.Success)?.value?.accessToken?.let { token ->
                LunaConfig.getConfig().accessToken = token
                userRepository.updateAndGetUserInfo()
            }
            if (user != null) {
                user.writeToDB()
                User.setCurrentUser(user)
                BrabeFenUtils.fullyValidated()
                mutableUiState.update { it.copy(loading = false, success = true) }
            } else {
                // error is null when login succeeded but the token or user was missing. In that
                // case wrongPassword is false and errorBanner is shown.
                val error = (result as? AuResult.Failure)?.error
                LOG.warn("Welcome-back sign-in failed", error)
                // For example, a 401 gives failure=true and errorBanner=false, while a 500 or a
                // network error gives the opposite.
                val wrongPassword = (error as? HttpException)?.code() == 401
                mutableUiState.update { it.copy(loading = false, failure = wrongPassword, errorBanner = !wrongPassword) }
            }
        }
    }

    /**
     * Clears both outcome flags. success and loading are left as they are.
     */
    fun dismissFailure() = mutableUiState.update { it.copy(failure = false, errorBanner = false) }

    companion object {
        private val LOG = LoggerFactory.getLogger(ThirdPartyWelcomeBackViewModel::class.java)
    }
}
