package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.House
import com.brabefen.luna.model.InvitedUser
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellEventDetailRemoteDataSource
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.utils.getStringFromNameList
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.credentials.Credential
import com.quabevan.model.manageduser.ConfiguredValue
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.supporting.credentials.schedule.CredentialAccessType
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineDispatcher

@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    application: Application,
    private val accessControlRepository: AccessControlRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    private val windowActuatorSystemRepository: WindowActuatorSystemRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val alarmRepository: AlarmRepositoryImpl,
    private val lockRepository: LockRepository,
    private val dataStreamMediator: RxDataStreamMediator,
    private val doorbellEventDetailDataSource: DoorbellEventDetailRemoteDataSource,
    private val dispatcher: CoroutineDispatcher,
    private val viewStateLiveData: MutableLiveData<ViewModelResult<AccessControlViewState>>,
    private val managedLockConnection: ManagedLockConnection
) : AndroidViewModel(application) {
    fun getHomekitLockNames(house: House): String {
        // Filter for lock names that are HomeKit enabled
        val homeKitEnabledLockNames = mutableListOf<String>()
        // Keeps the house's lock order in the joined name string.
        house.houseLocks().forEach {
            if (it.isHomekitEnabled) {
                homeKitEnabledLockNames.add(it.name)
            }
        }
        return homeKitEnabledLockNames.getStringFromNameList()
    }

    fun insideDoorPinItem(
        userWrapper: AccessControlViewState.UserWrapper,
        lockCredential: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        // Starts from the guest/none check, but the ON branch below replaces it based only on the
        // credential's state.
        var enabled = !isCurrentUserGuestOrNone(userWrapper, lockCredential)
        val value: AccessControlSettingsItem.AccessControlSettingItemValues
        val configuredValue = lockCredential.insideDoorPin
        when (configuredValue) {
            ConfiguredValue.ON -> {
                // If a credential exists and is in a "Deleting" state, do not allow the user to modify that state.
                val insideDoorPinCredential = lockCredential.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.INSIDE_DOOR_PIN
                }
                // A credential in the DELETING state is locked from editing, so the toggle is
                // disabled while deletion is pending. A missing credential also falls to STATE_ON.
                value = if (insideDoorPinCredential?.state == Credential.State.DELETING) {
                    enabled = false
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_DELETING
                } else {
                    enabled = true
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ON
                }
            }
            ConfiguredValue.OFF -> {
                value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_OFF
            }
            // NONE means no inside door pin is configured yet. The item is shown only if the lock
            // can hold one.
            ConfiguredValue.NONE -> {
                // A null lock or unknown capabilities count as unsupported, which hides the item
                // by returning null.
                val lockSupportsCredential = lock?.capabilities?.supportsInsideDoorPinCredential ?: false
                if (lockSupportsCredential) {
                    // The schedule-change variant appears only when the lock has a no-entry-code
                    // schedule and the user's access is not always-on. In every other supported
                    // case the value is plain STATE_NOT_REGISTERED.
                    value = if (lock?.isNoEntryCodeSchedule() == true) {
                        if (lockCredential.isAlwaysAccessible()) {
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        } else {
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                        }
                    } else {
                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                    }
                } else {
                    return null
                }
            }
            else -> {
                // For any other state, do not show inside door pin item.
                return null
            }
        }
        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_INSIDE_DOOR_PIN,
            value,
            true,
            true,
            enabled,
            userWrapper,
            lockCredential.lockId,
            true
        )
    }

    data class AccessControlData(
        val currentUser: User,
        val userWrapper: AccessControlViewState.UserWrapper,
        val house: House
    )

    class AccessControlViewState(
        val currentUser: User,
        val wrappedUser: UserWrapper,
        val house: House,
        val canRemove: Boolean,
        val doorbells: List<Doorbell>,
        val locks: List<Lock>,
        val alarmHub: List<AlarmHub>,
        val devices: List<AAEDevice>,
        val lockMap: Map<String, Lock?>,
        val userAccessibleLock: List<UserAccessibleLock>?,
        val doorbellMap: Map<String, Doorbell>,
        val windowActuatorMap: Map<String, WindowActuatorSystem>,
        val alarmHubsMap: Map<String, AlarmHub>,
        val userItemList: List<AccessControlBaseItem>,
        val shouldExit: Boolean,
        val isLockCredentialOnlyUser: Boolean = false
    ) {
        /**
         * Computed once on first access. This is fine because currentUser and wrappedUser are
         * immutable vals.
         */
        val isViewingSelf: Boolean by lazy {
            // The `when` needs no `else` because UserWrapper is sealed, and adding a subclass
            // makes this a compile error until it is handled.
            when (wrappedUser) {
                is UserWrapper.RegisteredUserWrapper -> {
                    currentUser == wrappedUser.user
                }
                is UserWrapper.InvitedUserWrapper -> {
                    // An invited user has no account yet, so viewing one is never viewing self.
                    false
                }
            }
        }

        sealed class UserWrapper : Parcelable {
            @Parcelize
            data class RegisteredUserWrapper(val user: User) : UserWrapper()

            @Parcelize
            data class InvitedUserWrapper(val invitedUser: InvitedUser) : UserWrapper()
        }
    }
}
