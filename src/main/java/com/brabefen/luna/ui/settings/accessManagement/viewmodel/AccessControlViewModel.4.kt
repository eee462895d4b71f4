package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.CredentialSyncDataChannel
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.model.data.RemoveUserResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    @Assisted private val args: AccessControlViewModelArgs,
    private val houseRepository: HouseRepository,
    private val accessControlRepository: AccessControlRepository,
    private val dataStreamMediator: RxDataStreamMediator,
    private val managedLockConnection: ManagedLockConnection,
    application: Application
) : AndroidViewModel(application) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java)
    }

    /**
     * postValue can be called from any thread. If several values are posted before the main thread
     * delivers them, only the last one is observed.
     */
    var alertStateLiveData: MutableLiveData<ViewModelResult<AlertState>> = MutableLiveData()

    /**
     * OTHERS matches neither fingerprint branch in checkRemovalAlerts, so it falls through to the
     * plain removal alert.
     */
    enum class ExternalFingerprintAlertType {
        OWNER,
        GUEST,
        OTHERS
    }
    fun dismissAlert() {
        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.DismissAlert))
    }

    fun showRemoveUserAlert(house: House, deleteUserId: String) {
        // Order matters. The combined Z-Wave and HomeKit case must come first, or it would be
        // caught by the Z-Wave-only branch.
        when {
            hasZwaveLock() && isHomekitEnabledForOwner() -> {
                alertStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        AlertState.UserHasZwaveAndHomeKitAlert(
                            getZwaveLockNames(house)
                            ,
                            getHomekitLockNames(house),
                            null
                        )
                    )
                )
            }

            hasZwaveLock() -> {
                alertStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        AlertState.UserHasZwaveAlert(
                            getZwaveLockNames(house),
                            null
                        )
                    )
                )
            }

            isHomekitEnabledForOwner() -> {
                alertStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        AlertState.UserHasHomeKitAlert(
                            getHomekitLockNames(house),
                            null
                        )
                    )
                )
            }

            else -> {
                // Removing the signed-in user gets its own finishing state, separate from removing
                // someone else.
                if (deleteUserId == User.currentUser().userID) {
                    alertStateLiveData.postValue(
                        ViewModelResult.Success.forEvent(AlertState.FinishRemovingUserSelf)
                    )
                } else {
                    alertStateLiveData.postValue(
                        ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser)
                    )
                }
            }
        }
    }

    fun showExternalFingerprintGuestAlert() {
        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.UserHasExternalFingerprintAlert(R.string.co_manage_house_guest_remove_alert_title, R.string.co_manage_house_guest_remove_alert_message)))
    }

    fun showExternalFingerprintOwnerAlert() {
        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.UserHasExternalFingerprintAlert(R.string.co_manage_house_owner_remove_alert_title, R.string.co_manage_house_owner_remove_alert_message)))
    }

    fun checkRemovalAlerts() {
        viewModelScope.launch {
            // Checks run in priority order: doorbell subscription, then owner fingerprint, then
            // guest fingerprint. Only one alert is posted per call. The fingerprint type is
            // resolved again for the guest check.
            if (hasActiveDoorbellSubscription()) {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.VideoSubscriptionAlert(null)))
            } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.OWNER) {
                showExternalFingerprintOwnerAlert()
            } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.GUEST) {
                showExternalFingerprintGuestAlert()
            } else {
                showRemoveUserAlert()
            }
        }
    }

    fun onHomeKitAlertAction(viewState: AlertState.UserHasHomeKitAlert) {
        // Every action on this alert finishes the removal
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.YES,
            AlertState.UserActionOnAlert.NO,
            null -> {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
            }
        }
    }


    /**
     * A null action is treated the same as NO.
     */
    fun onUserActionOnAlert(viewStateAction: AlertState.UserActionOnAlert?) {
        when (viewStateAction) {
            AlertState.UserActionOnAlert.YES -> {
                val viewState = getCurrentViewState()
                // With no current view state there is no user to remove, so YES does nothing.
                if (viewState != null) {
                    when (val wrappedUser = viewState.wrappedUser) {

                        is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                            // toSet drops repeated invitation IDs, so each invitation is removed
                            // only once.
                            wrappedUser.invitedUser.invitationIDs.toSet().forEach { invitationID ->
                                removeUser(invitationID)
                            }
                        }

                        is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                            removeUser(wrappedUser.user.userID)
                        }
                    }
                }
            }

            AlertState.UserActionOnAlert.NO,
            null -> {
                dismissAlert()
            }
        }
    }

    /**
     * YES moves on to the removal alerts. NO or no action closes the alert and nothing is removed.
     */
    fun onVideoSubscriptionAlertAction(viewState: AlertState.VideoSubscriptionAlert) {
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.YES -> {
                showRemoveUserAlert()
            }

            AlertState.UserActionOnAlert.NO, null -> dismissAlert()
        }
    }

    fun onZwaveAlertAction(viewState: AlertState.UserHasZwaveAlert) {
        // Every action on this alert moves on to the HomeKit alert or finishes the removal
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.YES,
            AlertState.UserActionOnAlert.NO,
            null -> {
                // The HomeKit alert follows the Z-Wave alert only when HomeKit is enabled for the
                // owner and a view state supplies the house. Otherwise the removal finishes.
                if (isHomekitEnabledForOwner()) {
                    val viewStateCurrent = getCurrentViewState()
                    if (viewStateCurrent != null) {
                        alertStateLiveData.postValue(
                            ViewModelResult.Success.forEvent(
                                AlertState.UserHasHomeKitAlert(
                                    getHomekitLockNames(viewStateCurrent.house),
                                    null
                                )
                            )
                        )
                    } else {
                        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
                    }
                } else {
                    alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
                }
            }
        }
    }

    fun onZwaveAndHomeKitAlertAction(viewState: AlertState.UserHasZwaveAndHomeKitAlert) {
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.YES,
            AlertState.UserActionOnAlert.NO,
            null -> {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
            }
        }
    }

    private suspend fun handleRemoveUserResult(removeUserResult: RemoveUserResponse) {
        val transactionIDs = removeUserResult.transactionIDs
        // A null or empty list of transaction IDs means there is no asynchronous credential work
        // to wait for, so the removal counts as complete.
        if (transactionIDs.isNullOrEmpty()) {
            logger.debug("Removed user from server successfully")
        } else {
            val channel = removeUserResult.notificationChannel
            // Without a notification channel there is no stream to check, so the credential
            // outcome is not tracked.
            if (channel != null) {
                // Waits on the data stream for this channel, given the number of outstanding
                // transactions. For example, three transaction IDs give a count of 3. The list is
                // non-empty on this branch.
                val userRemoveResult = CredentialSyncDataChannel.checkUserRemovalResult(dataStreamMediator, SyncRequestResult(channel.identifier, removeUserResult.transactionIDs?.size))
                when (userRemoveResult) {
                    is AuResult.Failure -> {
                        // Title and message come from the server response. Either may be null when
                        // asyncErrors or pinsNotDeleted is absent.
                        val pinsErrorTitle = removeUserResult.asyncErrors?.pinsNotDeleted?.title
                        val pinsErrorMessage = removeUserResult.asyncErrors?.pinsNotDeleted?.message

                        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.ErrorRemovingAllCredential(pinsErrorTitle, pinsErrorMessage)))
                        logger.debug("Removed user from server successfully")
                    }

                    is AuResult.Success -> {
                        logger.debug("Removed user from server successfully")
                    }
                }
            } else {
                logger.debug("Removed user from server successfully")
            }
        }
    }

}
