package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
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
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellEventDetailRemoteDataSource
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessSaveManager
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.UserDetailItem
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.ManagedUserDevices
import com.quabevan.model.manageduser.UserAccessibleDoorbell
import com.google.common.collect.ArrayListMultimap
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.ArrayList
import java.util.HashMap

// This file is part 2 of 11 of the view model. It holds the code that loads the
// initial view state: checking whether a user has full access, and building the
// state for invited and registered users. Members used here but declared elsewhere:
//   suspend fun buildRegisteredUserState(registeredUserArgs: AccessControlViewModelArgs.RegisteredUserArgs, currentViewState: AccessControlViewState): ViewModelResult<AccessControlViewState>
//   fun isLockCredentialOnlyUser(accessDevices: ManagedUserDevices): Boolean
//   fun addWindowSystemItems(windowSystem: UserAccessibleWASystem, itemList: ArrayList<AccessControlBaseItem>, windowSystemMap: Map<String, WindowActuatorSystem>, currentUser: User, userWrapper: AccessControlViewState.UserWrapper)
//   fun appendDoorbellItems(itemList: List<AccessControlBaseItem>, doorbell: UserAccessibleDoorbell, cameraName: String, userWrapper: AccessControlViewState.UserWrapper)
//   fun getCurrentViewState(): AccessControlViewState
//   class AccessControlViewState
//   by name only: addAlarmItems, addLockItems
@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    @Assisted val args: AccessControlViewModelArgs,
    val houseRepository: HouseRepository,
    val doorbellRepository: DoorbellRepository,
    val accessControlRepository: AccessControlRepository,
    val lockPolicyRepository: LockPolicyRepository,
    val windowActuatorSystemRepository: WindowActuatorSystemRepository,
    val subscriptionRepository: SubscriptionRepository,
    val alarmRepository: AlarmRepositoryImpl,
    val lockRepository: LockRepository,
    val dataStreamMediator: RxDataStreamMediator,
    val doorbellEventDetailRemoteDataSource: DoorbellEventDetailRemoteDataSource,
    val dispatcher: CoroutineDispatcher,
    val managedLockConnection: ManagedLockConnection,
    val accessSaveManager: AccessSaveManager,
    application: Application
) : AndroidViewModel(application) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java)
    }

    val viewResultLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()

    // Returns true if the user has no doorbells and no full access to any of their devices
    fun hasNoFullAccess(managedDevices: ManagedUserDevices): Boolean {
        // Any doorbell at all, whatever its access level, means the user keeps full access.
        if (managedDevices.doorbells.isNotEmpty()) {
            return false
        }

        if (
            managedDevices.doorbells.any {
                it.accessLevel == AccessLevel.OWNER || it.accessLevel == AccessLevel.GUEST
            }
        ) {
            return false
        }

        // For locks, a single-credential level such as keypad, RFID, fingerprint, inside PIN, face
        // or palm counts as access, as do owner and guest.
        if (
            managedDevices.locks.any {
                (it.accessLevel == AccessLevel.OWNER || it.accessLevel == AccessLevel.GUEST) ||
                it.accessLevel == AccessLevel.KEYPAD_ONLY ||
                it.accessLevel == AccessLevel.RFID_ONLY ||
                it.accessLevel == AccessLevel.FINGERPRINT_ONLY ||
                it.accessLevel == AccessLevel.INSIDE_DOOR_PIN_ONLY ||
                it.accessLevel == AccessLevel.FACE_ONLY ||
                it.accessLevel == AccessLevel.PALM_ONLY
            }
         ) {
             return false
         }

        if (
            managedDevices.waSystems.any {
                it.accessLevel == AccessLevel.OWNER || it.accessLevel == AccessLevel.GUEST
            }
        ) {
            return false
        }

        // The alarm is read without a null check here; an alarm code counts as access, as do owner
        // and guest.
        if (
            managedDevices.alarm.run {
                (accessLevel == AccessLevel.OWNER || accessLevel == AccessLevel.GUEST) ||
                        accessLevel == AccessLevel.ALARM_CODE
            }
        ){
            return false
        }

        return true
    }

    suspend fun loadResult(): ViewModelResult<AccessControlViewState> {

        // Both branches start from the current view state, so previously loaded device maps carry
        // into the new state.
        return when (args) {
            is AccessControlViewModelArgs.RegisteredUserArgs -> {
                buildRegisteredUserState(args, getCurrentViewState())
            }

            is AccessControlViewModelArgs.InvitedUserArgs -> {
                loadInvitedUserState(args, getCurrentViewState())
            }
        }
    }

    suspend fun loadInvitedUserState(
        nonRegisteredUserArgs: AccessControlViewModelArgs.InvitedUserArgs,
        currentViewState: AccessControlViewState?,
    ): ViewModelResult<AccessControlViewState> {

        // Positional destructuring depends on the component order of InvitedUserArgs; reordering
        // its properties would silently swap these values.
        val (houseID: String, invitationIDs: List<String>, userName: String) = nonRegisteredUserArgs

        val userWrapper = AccessControlViewState.UserWrapper.InvitedUserWrapper(
            InvitedUser(
                invitationIDs,
                userName
            )
        )

         val items: ArrayList<AccessControlBaseItem> = ArrayList()

        val result = accessControlRepository.getInvitedUserAccessibleDevices(
            houseID, invitationIDs
        )
        return when (result) {
            is AuResult.Success -> {
                val usersAccessibleDevices: ManagedUserDevices = result.value

                val hasNoFullAccess = hasNoFullAccess(usersAccessibleDevices)

                // Check for LockCredOnlyUser
                val isLockCredUser = isLockCredentialOnlyUser(usersAccessibleDevices)

                // The view uses this flag to leave access control when the invited user has no
                // qualifying access.
                val exitAccessControl = hasNoFullAccess

                val usersAccessibleLocksList = usersAccessibleDevices.locks
                val usersAccessibleDoorbellsList = usersAccessibleDevices.doorbells
                val usersAccessibleWindowSystemsList = usersAccessibleDevices.waSystems
                val usersAccessibleAlarm = usersAccessibleDevices.alarm

                // A missing user or house ends the whole load with an initialization failure; each
                // case carries its own error code.
                val user: User = User.currentUser() ?: run {
                    logger.error("Cannot find the current user")
                    return ViewModelResult.Failure.Factory.forInitialization(
                        "Could not find the current user in the local store",
                        129,
                    )
                }

                val house: House = houseRepository.houseFromDB(houseID) ?: run {
                    logger.error("Cannot find house")
                    return ViewModelResult.Failure.Factory.forInitialization(
                        "Could not find the expected house in the local store",
                        131,
                    )
                }

                val isHouseOwnedByDestination: Boolean = house.hasOwner(user)

                val houseDoorbells: ArrayList<Doorbell> = house.houseDoorbells()
                val houseLocks: List<Lock> = house.ownedLocks()
                val houseWindowSystems: List<WindowActuatorSystem> = house.ownedWaSystems()
                val houseAlarmHubs: List<AlarmHub> = house.ownedAlarmHubs()


                val reapplyAccessDoorbellPermissions =
                    BrabeFenUtils.createPermissionsManagementLists(
                        houseLocks,
                        houseDoorbells,
                        houseWindowSystems,
                        houseAlarmHubs,
                        true
                    )

                // Only the device list and the lock-to-doorbell link map are needed; the first
                // component is ignored.
                val (_, reapplyAccessDevicesList: List<AAEDevice>, reapplyAccessDoorbellLocksLinkMap: ArrayListMultimap<String, Doorbell>) =
                    reapplyAccessDoorbellPermissions

                // The user details header is always the first item; device items follow in the
                // order locks, doorbells, window systems, alarm.
                items.add(
                    UserDetailItem(
                        type = AccessControlModelType.TYPE_USER_DETAILS,
                        viewUserDetails = false,
                        userWrapper = userWrapper
                    )
                )

                // Each map starts as a copy of the current state's map, so entries from an earlier
                // load are kept and the current state is never mutated; entries from the fresh
                // device list below replace any with the same id.
                val lockMap = (currentViewState?.lockMap?.toMutableMap() ?: mutableMapOf())
                val doorbellMap = (currentViewState?.doorbellMap?.toMutableMap() ?: mutableMapOf())
                val windowActuatorMap = (currentViewState?.windowActuatorMap?.toMutableMap() ?: mutableMapOf())
                val alarmHubsMap = (currentViewState?.alarmHubsMap?.toMutableMap() ?: mutableMapOf())


                // Doorbells without an id are left out of doorbellMap, and any device type other
                // than these four throws IllegalStateException.
                reapplyAccessDevicesList.forEach { device ->
                    when (device) {
                        is Lock -> lockMap[device.id] = device
                        is Doorbell -> device.id?.let { doorbellMap[it] = device }
                        is WindowActuatorSystem -> windowActuatorMap[device.id] = device
                        is AlarmHub -> alarmHubsMap[device.id] = device
                        else -> throw IllegalStateException("Unhandled logical operation")
                    }
                }

                //Map of all the doorbells the user has in his house
                val usersAccessibleDoorbellsMap: HashMap<String, UserAccessibleDoorbell> = HashMap<String, UserAccessibleDoorbell>()
                // On duplicate doorbellId values, putIfAbsent keeps the first entry from the list.
                usersAccessibleDoorbellsList?.forEach { doorbell ->
                    usersAccessibleDoorbellsMap.putIfAbsent(doorbell.doorbellId, doorbell)
                }

                usersAccessibleLocksList?.forEach { lock ->
                    //List of the doorbells that the specific lock is linked to
                    val doorbellsLinkedToLock: List<Doorbell> = reapplyAccessDoorbellLocksLinkMap[lock.lockId]!!
                    //List of the doorbells that are linked to this lock
                    val userAccessibleDoorbells = ArrayList<UserAccessibleDoorbell>()
                    // Only linked doorbells the user can access are kept, matching the house
                    // doorbell's id against the accessible doorbellId keys.
                    doorbellsLinkedToLock.forEach { doorbell ->
                        // Find the userAccessibleDoorbell of the specific doorbell
                        usersAccessibleDoorbellsMap[doorbell.id]?.let {
                            userAccessibleDoorbells.add(
                                it
                            )
                        }
                    }
                    addLockItems(
                        items = items,
                        lockMap = lockMap,
                        lock = lock,
                        lockDoorbellsLinks = userAccessibleDoorbells,
                        houseDoorbellsWithLinksList = doorbellsLinkedToLock,
                        currentUser = user,
                        userWrapper = userWrapper,
                        isSharingAccess = false,
                    )
                }

                // A doorbell whose id is not in doorbellMap gets no items, so access entries for
                // doorbells outside the house's devices are not shown.
                usersAccessibleDoorbellsList?.forEach { doorbell ->
                    if (doorbellMap.containsKey(doorbell.doorbellId)){
                        appendDoorbellItems(
                            items,
                            doorbell,
                            doorbell.doorbellName,
                            userWrapper,
                        )
                    }
                }

                usersAccessibleWindowSystemsList?.forEach { windowSystem ->
                    addWindowSystemItems(
                        windowSystem,
                        items,
                        windowActuatorMap,
                        user,
                        userWrapper,
                    )
                }

                // Alarm items are added only when the alarm has a non-empty id.
                if (!usersAccessibleAlarm?.alarmId.isNullOrEmpty()) {
                    usersAccessibleAlarm?.let {
                        // A blank but non-empty alarmId falls back to the first known alarm hub's
                        // id, or to an empty string when no hub is in the map.
                        val alarmID = it.alarmId.ifBlank {
                            alarmHubsMap.values.firstOrNull()?.alarmId ?: ""
                        }

                        // Credentials are read from the local store for the current user's id.
                        val response = alarmRepository.getAlarmUserCredentialsFromDb(
                            alarmId = alarmID,
                            uuid = User.currentUser().userID
                        )
                        // With no stored credentials, no alarm items are added.
                        response?.let { creds ->
                            addAlarmItems(
                                items,
                                alarmHubsMap,
                                it,
                                user,
                                userWrapper,
                                creds,
                                houseID
                            )
                        }
                    }
                }

                // Success is returned even when only the header item exists; exitAccessControl and
                // isLockCredUser tell the view how to proceed.
                return ViewModelResult.Success.Factory.forInitialization(
                    AccessControlViewState(
                        user,
                        userWrapper,
                        house,
                        isHouseOwnedByDestination,
                        houseDoorbells,
                        houseLocks,
                        houseAlarmHubs,
                        reapplyAccessDevicesList,
                        lockMap,
                        usersAccessibleLocksList,
                        doorbellMap,
                        windowActuatorMap,
                        alarmHubsMap,
                        items,
                        exitAccessControl,
                        isLockCredUser,
                    )
                )
            }
            is AuResult.Failure -> return ViewModelResult.Failure.Factory.forInitialization(
                "Failed to retrieve managed users",
                result.error
            )
        }
    }

}
