package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.repository.HouseRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Must be built through the assisted factory, which passes args in at creation because Hilt cannot
 * supply them.
 */
@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    application: Application,
    @Assisted private val args: AccessControlViewModelArgs,
    private val houseRepository: HouseRepository,
) : AndroidViewModel(application) {

    companion object {
        /**
         * Exposes logger as a static field, so Java callers skip Companion.
         */
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java)
    }

    /**
     * Sealed, so a when over AlertState is exhaustive without an else branch.
     */
    sealed class AlertState {

        object InitiateAlert : AlertState()

        /**
         * Both fields hold string resource ids, not text.
         */
        data class UserHasExternalFingerprintAlert(
            @StringRes val title: Int,
            @StringRes val description: Int,
        ) : AlertState()

        object FinishRemovingUser : AlertState()

        object FinishRemovingUserSelf : AlertState()

        data class ErrorRemovingAllCredential(
            val errorTitle: String?,
            val errorMessage: String?,
        ) : AlertState()

        /**
         * Plain classes compare by identity, so two alerts with equal fields are never equal.
         */
        class RemoveYourSelfAlert(
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class RemoveGuestAlert(
            val accessControlData: AccessControlData?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class VideoSubscriptionAlert(val userActionOnAlert: UserActionOnAlert?) : AlertState()
        object DismissAlert : AlertState()

        class UserHasZwaveAlert(
            val zwaveEnabledLocks: String?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class UserHasHomeKitAlert(
            val homeKitEnabledLocks: String?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class UserHasZwaveAndHomeKitAlert(
            val zwaveEnabledLocks: String?,
            val homeKitEnabledLocks: String?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        enum class UserActionOnAlert {
            POSITIVE,
            NEGATIVE
        }
    }

    enum class ExternalFingerprintAlertType {
        OWNER,
        GUEST,
        OTHERS
    }
}
