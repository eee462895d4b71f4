package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brabefen.luna.R
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessSaveManager
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.quabevan.model.credentials.Credential
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.ConfiguredValue
import com.quabevan.model.manageduser.UserAccessibleDoorbell
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.manageduser.UserAccessibleWASystem
import com.quabevan.model.supporting.credentials.schedule.CredentialAccessType
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Builds the list items for doorbells, window systems and the lock credential types
// (fingerprint, RFID, face, multi-fingerprint), and resolves the current view state and alert state.
@HiltViewModel(assistedFactory= AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    val accessControlRepository: AccessControlRepository,
    val lockRepository: LockRepository,
    val rxDataStreamMediator: RxDataStreamMediator,
    val managedLockConnection: ManagedLockConnection,
    val accessSaveManager: AccessSaveManager,
    @Assisted private val navArgs: AccessControlArgs,
    application: Application
) : AndroidViewModel(application) {

    companion object {
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java)
    }

    var hasScheduleOrScheduleRequestSupport: Boolean = false

    val viewStateLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()

    var alertStateLiveData = MutableLiveData<ViewModelResult<AlertState>>()

    /**
     * Background sync is switched back on and the managed lock connection is closed when this view
     * model is cleared.
     */
    override fun onCleared() {
        BackgroundSyncTask.setEnabled(true)
        managedLockConnection.close()
    }

    fun appendDoorbellItems(
        itemList: MutableList<AccessControlBaseItem>,
        doorbell: UserAccessibleDoorbell,
        cameraName: String,
        userWrapper: AccessControlViewState.UserWrapper
    ) {
        logger.info("appendStandAloneDoorbellItem $cameraName")
        logger.info(userWrapper.toString())

        // The title row is added before the access level is checked, so it is already in the list
        // if the throw below happens.
        itemList.add(createTitleItem(userWrapper, cameraName))
        val isRegisteredUser = userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper

        // Only OWNER and NONE map to a camera row, as switched on or switched off. Any other
        // access level throws, so a new level must be added here before it reaches this screen.
        when (doorbell.accessLevel) {
            AccessLevel.OWNER -> itemList.add(
                createCameraItem(
                    doorbellId = doorbell.doorbellId,
                    AccessControlSettingItemValues.STATE_ON,
                    hasMultipleItems = false,
                    isEditSupported = isRegisteredUser,
                    isAccessRequestSupported = true,
                    isScheduleSupported = true,
                    userWrapper = userWrapper,
                    cameraName = cameraName
                )
            )
            AccessLevel.NONE -> itemList.add(
                createCameraItem(
                    doorbellId = doorbell.doorbellId,
                    AccessControlSettingItemValues.STATE_OFF,
                    hasMultipleItems = false,
                    isEditSupported = isRegisteredUser,
                    isAccessRequestSupported = true,
                    isScheduleSupported = true,
                    userWrapper = userWrapper,
                    cameraName = cameraName
                )
            )
            else -> {
                throw IllegalStateException("Doorbell Access level is not recognized")
            }
        }
    }

    /**
     * A Processing event is posted before dispatch, so observers see a busy state even for
     * branches that only dismiss.
     */
    fun processUserInput(viewState: AlertState) {
        alertStateLiveData.postValue(ViewModelResult.Processing.forEvent(0))

        when {
            viewState is AlertState.InitiateAlert -> checkRemovalAlerts()
            viewState is AlertState.VideoSubscriptionAlert -> onVideoSubscriptionAlertAction(viewState)
            viewState is AlertState.RemoveYourSelfAlert -> {
                // This may call resolveExternalFingerprintAlertType twice, and each call rescans
                // the locks and reads the database. OWNER is checked before GUEST. The removal
                // action runs only when neither fingerprint alert applies.
                if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.OWNER) {
                    showExternalFingerprintOwnerAlert()
                } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.GUEST) {
                    showExternalFingerprintGuestAlert()
                } else {
                    onUserActionOnAlert(viewState.userActionOnAlert)
                }
            }
            viewState is AlertState.RemoveGuestAlert -> {
                // Same precedence as the self-removal branch: the owner alert wins over the guest
                // alert, and the removal runs only for OTHERS.
                if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.OWNER) {
                    showExternalFingerprintOwnerAlert()
                } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.GUEST) {
                    showExternalFingerprintGuestAlert()
                } else {
                    onUserActionOnAlert(viewState.userActionOnAlert)
                }
            }
            viewState is AlertState.UserHasZwaveAlert -> onZwaveAlertAction(viewState)
            viewState is AlertState.UserHasHomeKitAlert -> onHomeKitAlertAction(viewState)
            viewState is AlertState.UserHasZwaveAndHomeKitAlert -> onZwaveAndHomeKitAlertAction(viewState)
            // A failure to remove every credential is still reported as a finished self-removal
            // rather than an error.
            viewState is AlertState.ErrorRemovingAllCredential -> alertStateLiveData.postValue(
                ViewModelResult.Success.forEvent(AlertState.FinishRemovingUserSelf)
            )
            // DismissAlert and any unmatched state both end in dismissAlert.
            viewState == AlertState.DismissAlert -> dismissAlert()
            else -> dismissAlert()
        }
    }

    /**
     * Rows are appended in a fixed order: title, system row, optional schedule row, then the
     * access row for owners and guests.
     */
    fun appendWindowSystemItems(
        itemList: MutableList<AccessControlBaseItem>,
        windowSystemMap: Map<String, WindowActuatorSystem>,
        userAccessibleWASystem: UserAccessibleWASystem,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
    ) {
        val hubName = userAccessibleWASystem.hubName

        val windowSystems = windowSystemMap[userAccessibleWASystem.systemID]

        // The hub-style title is used only when the system is found in the map and supports the
        // hub. Otherwise the raw hub name is shown.
        itemList.add(
            createTitleItem(
                userWrapper,
                 if (windowSystems != null && windowSystems.supportOmniHub()) {
                    getApplication<Application>().resources.getString(
                        R.string.wa_systems_access_control_title_name_hub_is,
                        userAccessibleWASystem.hubName
                    )
                } else {
                     hubName
                 }
            )
        )
        itemList.add(
            createWaSystemItem(currentUser, userWrapper, userAccessibleWASystem)
        )
        // The schedule row needs an owner or guest level, a system present in windowSystemMap, and
        // a non-null setting.
        when (userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER, AccessLevel.GUEST -> {
                windowSystems?.let {
                    getWindowSystemAccessScheduleSetting(
                        userWrapper,
                        userAccessibleWASystem,
                        windowSystems
                    )?.let { itemList.add(it) }
                }
            }
            else -> {}
        }
        // Unlike the schedule row, the access row does not need the system to be present in
        // windowSystemMap.
        when (userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER, AccessLevel.GUEST -> itemList.add(
                createWaSystemAccessItem(
                    userWrapper,
                    userAccessibleWASystem
                )
            )
            else -> {}
        }
    }

    enum class ExternalFingerprintAlertType {
        OWNER,
        GUEST,
        OTHERS
    }

    /**
     * The first lock with the fingerprint PIN association ON decides the result. If that entry
     * belongs to someone other than the current user, it is OWNER even when the lock is not in the
     * local database. For the current user, the access level decides it only when the lock is
     * found. Otherwise the scan moves on to the next lock. With no view state, or no such lock,
     * the result is OTHERS.
     */
    fun resolveExternalFingerprintAlertType(): ExternalFingerprintAlertType {
         val userAccessibleLocks = getCurrentViewState()?.userAccessibleLock

        val currentUser = User.currentUser()

       userAccessibleLocks?.let {
           // The loop variable shadows the `let` parameter, so inside the loop `it` is one
           // UserAccessibleLock, not the whole list.
           for (it in userAccessibleLocks) {
               if (it.associatedPinToFinger == ConfiguredValue.ON) {
                   val lock = lockRepository.lockFromDB(it.lockId)
                   if ((currentUser.userID != it.userIdOrInvitedUserId)) {
                       return ExternalFingerprintAlertType.OWNER
                   } else if (lock != null) {
                       when (it.accessLevel) {
                           AccessLevel.OWNER -> return ExternalFingerprintAlertType.OWNER
                           AccessLevel.GUEST -> return ExternalFingerprintAlertType.GUEST
                           else -> logger.info("do nothing")
                       }
                   }

               }
           }
       }

        return ExternalFingerprintAlertType.OTHERS.also {
            logger.info("we do not have external fingerprint")
        }
    }

    fun removeUserActionInitiated() {
        processUserInput(AlertState.InitiateAlert)
    }

    /**
     * Returns null to hide the row: for UNKNOWN, for invited users with no fingerprint, when the
     * known lock lacks fingerprint support, or when the 400-series flag is off. A null lock is
     * treated as supporting everything.
     */
    fun createFingerprintItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        val uiState: AccessControlSettingItemValues

        when (userAccessibleLock.fingerprintAccess) {
            ConfiguredValue.NONE,
            ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsFingerPrint()) {
                    return null
                }

                // The feature flag only hides the unregistered row. A fingerprint that is already
                // ON is still shown with the flag off.
                if (!AppFeaturesModel.isEnable400SeriesFingerprint()) {
                    return null
                }

                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        // For an unregistered credential, the edit button and alpha follow
                        // recyclerEnabled, which starts from isCurrentUserGuestOrNone.
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        // Schedule change is required only for a known lock without per-user
                        // schedules when the user is not always accessible.
                        uiState = if (lock != null &&
                            !lock.supportsSchedulePerUser() &&
                            !isAlwaysAccessible(userAccessibleLock)
                        ) {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        return null
                    }
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                // Only the first schedule rule of this credential type is checked. If there is
                // none, the state is null and the row shows as registered.
                val fingerprintRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.FINGERPRINT_ACCESS
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                // While the credential is DELETING, the row is fully disabled. Otherwise it shows
                // as registered.
                uiState = if (fingerprintRule == Credential.State.DELETING) {
                    editButtonEnabled = false
                    recyclerAlpha = false

                    recyclerEnabled = false

                    AccessControlSettingItemValues.STATE_DELETING
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_400_BIO_FINGERPRINT,
            itemState = uiState,
            recyclerEnabled = recyclerEnabled,
            editButtonEnabled = editButtonEnabled,
            recyclerAlpha = recyclerAlpha,
            userWrapper = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPinSupported = true
        )
    }

    /**
     * Same null rules as the fingerprint row, except that no feature flag is checked.
     */
    fun createRfidItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        val uiState: AccessControlSettingItemValues
        when (userAccessibleLock.rfidAccess) {
            ConfiguredValue.NONE, ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsRFID())
                    return null

                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        uiState = if (lock != null && !lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> return null
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val rfidRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.CONTACTLESS_KEY
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                // A contactless key rule in DELETING disables the row, the edit button and the
                // alpha.
                uiState = if (rfidRule == Credential.State.DELETING) {
                    editButtonEnabled = false
                    recyclerAlpha = false
                    recyclerEnabled = false

                    AccessControlSettingItemValues.STATE_DELETING
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }
        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_RFID,
            itemState = uiState,
            recyclerEnabled = recyclerEnabled,
            editButtonEnabled = editButtonEnabled,
            recyclerAlpha = recyclerAlpha,
            userWrapper = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPinSupported = true
        )
    }

    /**
     * Processing keeps the last value, so callers still get the state during a reload. Failure or
     * no value gives null.
     */
    fun getCurrentViewState(): AccessControlViewState? {
        return when (val result = viewStateLiveData.value) {
            is ViewModelResult.Success -> {
                result.value
            }
            is ViewModelResult.Failure -> {
                null
            }
            is ViewModelResult.Processing -> {
                result.value
            }
            else -> null
        }
    }

     /**
      * Same rules as getCurrentViewState: Processing keeps its value, and Failure gives null.
      */
     fun getCurrentAlertState(): AlertState? {
        return when (val result = alertStateLiveData.value) {
            is ViewModelResult.Success -> {
                result.value
            }
            is ViewModelResult.Failure -> {
                null
            }
            is ViewModelResult.Processing -> {
                result.value
            }
            else -> null
        }
    }

    /**
     * Same null rules as the RFID row, keyed on the face setting and face support.
     */
    fun createFaceItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {

        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        val uiState: AccessControlSettingItemValues

        when (userAccessibleLock.face) {
            ConfiguredValue.NONE,
            ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsFace()) {
                    return null
                }
                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        uiState = if (lock != null && !lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        return null
                    }
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val faceRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.FACE
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                // A face rule in DELETING disables the whole row.
                uiState = if (faceRule == Credential.State.DELETING) {
                    editButtonEnabled = false
                    recyclerAlpha = false
                    recyclerEnabled = false
                    AccessControlSettingItemValues.STATE_DELETING
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_FACE,
            itemState = uiState,
            recyclerEnabled = recyclerEnabled,
            editButtonEnabled = editButtonEnabled,
            recyclerAlpha = recyclerAlpha,
            userWrapper = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPinSupported = true
        )
    }

    /**
     * This reads the same fingerprintAccess value as createFingerprintItem but ignores the
     * 400-series flag.
     */
    fun createMultiFingerprintItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        var uiState: AccessControlSettingItemValues

        // The multi-fingerprint icon needs both the feature flag and an owner or guest access
        // level.
        val isMultiFingerprintEnabled = AppFeaturesModel.isMultipleFingerprintEnabled()
                && isOwnerOrGuest(userAccessibleLock.accessLevel)

        when (userAccessibleLock.fingerprintAccess) {
            ConfiguredValue.NONE,
            ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsFingerPrint()) {
                    return null
                }
                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        uiState = if (lock != null && !lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        return null
                    }
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val fingerprintRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.FINGERPRINT_ACCESS
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                // Unlike the other credential rows, DELETING keeps everything enabled and uses the
                // credential-list state, so the row stays usable while fingerprints are being
                // deleted.
                uiState = if (fingerprintRule == Credential.State.DELETING) {
                    recyclerEnabled = true
                    editButtonEnabled = true
                    recyclerAlpha = true

                    AccessControlSettingItemValues.STATE_DELETING_CREDENTIAL_LIST
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }

        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_FINGERPRINT,
            uiState,
            recyclerEnabled = recyclerEnabled,
            editButtonEnabled = editButtonEnabled,
            recyclerAlpha = recyclerAlpha,
            userWrapper = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPinSupported = true,
            showMultiFingerprintIcon = isMultiFingerprintEnabled
        )

    }
}
