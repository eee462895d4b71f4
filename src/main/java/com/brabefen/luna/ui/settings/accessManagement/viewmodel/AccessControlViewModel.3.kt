package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellEventDetailRemoteDataSource
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessSaveManager
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.UserDetailItem
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.UserAccessibleAlarm
import com.quabevan.model.manageduser.UserAccessibleDoorbell
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.manageduser.UserAccessibleWASystem
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.HashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    application: Application,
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
    val doorbellEventDetailDataSource: DoorbellEventDetailRemoteDataSource,
    val dispatcher: CoroutineDispatcher,
    val accessSaveManager: AccessSaveManager
) : AndroidViewModel(application) {

    companion object {
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }

    var flag = false

    /**
     * Observable for the ViewState
     */
    val viewStateLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()

    val managedLockConnection = ManagedLockConnection()

    /**
     * An observable representing the state of AlertDialogs
     */
    var alertStateLiveData = MutableLiveData<ViewModelResult<AlertState>>()

    suspend fun buildRegisteredUserState(
        registeredUserArgs: AccessControlViewModelArgs.RegisteredUserArgs,
        currentViewState: AccessControlViewState?
    ): ViewModelResult<AccessControlViewState> {
        val (houseId, userId, username) = registeredUserArgs

        val currentUser = User.currentUser()
        if (currentUser == null) {
            logger.error("Cannot find the current user")
            return ViewModelResult.Failure.forInitialization(
                "Could not find the current user in the local store",
                129
            )
        }
        // This decides whether NONE-access devices are hidden and which branch of the locked check
        // can apply.
        val userIsCurrentUser = currentUser.userID == userId

        val itemList = arrayListOf<AccessControlBaseItem>()

        var doorbells: List<UserAccessibleDoorbell>? = null
        var locks: List<UserAccessibleLock>? = null
        var hasOwnerLocks : MutableList<String> = mutableListOf()
        var waSystems: List<UserAccessibleWASystem>? = null
        var userAccessibleAlarm: UserAccessibleAlarm? = null

        var hasNoFullAccess = true
        var isCredentialOnly = false
        when (val serverAccessResponse = accessControlRepository.getUserAccessibleDevices(
            houseId,
            userId
        )) {
            is AuResult.Success -> {
                val userDevices = serverAccessResponse.value
                if (userDevices.alarm.accessLevel == AccessLevel.ALARM_CODE) {
                    // Alarm-code access sets the view-model property, so the block below leaves
                    // locks, doorbells and window systems null and only alarm items are built for
                    // this user.
                    flag = true
                }
                hasNoFullAccess = hasNoFullAccess(userDevices)
                isCredentialOnly = isLockCredentialOnlyUser(userDevices)
                // While the flag is set, locks, doorbells and waSystems stay null, so their loops
                // further down add no items.
                if (!flag) {
                    // if the current user is the one being shown, remove no access locks and windows
                    locks =
                        if (userIsCurrentUser) userDevices.locks.filterNot { it.accessLevel == AccessLevel.NONE } else userDevices.locks
                    doorbells = userDevices.doorbells
                    waSystems =
                        if (userIsCurrentUser) userDevices.waSystems.filterNot { it.accessLevel == AccessLevel.NONE } else userDevices.waSystems
                }
                userAccessibleAlarm = userDevices.alarm

            }
            is AuResult.Failure -> {
                return ViewModelResult.Failure.forInitialization(
                    "Could not get Managed User Locks",
                    serverAccessResponse.error
                )
            }
        }

        var user = User.getFromDB(userId)
        var house = houseRepository.houseFromDB(houseId)
        //pull from server if persisted data in database is not available
        // Do not do a house sync when it's an alarm code user
        if (house == null || user == null) {
            // Alarm-code users are not part of the house sync, so a user is built from the id and
            // name instead; the house may then still be missing and fail below.
            if (userAccessibleAlarm?.accessLevel != AccessLevel.ALARM_CODE) {
                logger.warn("Could not find user, syncing with the server")
                DatabaseSyncProxy.performHouseSync(houseId).await()
                user = User.getFromDB(userId)
                house = houseRepository.houseFromDB(houseId)
            } else {
                user = getAlarmCodeUser(userId, username)
            }
        }

        // The three lookups return separate codes, 129, 130 and 131, so the failure shows which
        // one came back empty.
        if (user == null) {
            logger.error("Cannot find user")
            return ViewModelResult.Failure.forInitialization(
                "Could not find the profile user in the local store",
                130
            )
        }

        if (house == null) {
            logger.error("Cannot find house")
            return ViewModelResult.Failure.forInitialization(
                "Could not find the house in the local store",
                131
            )
        }

        // Only owner locks found in the local database that support subscriptions are checked, and
        // a lock counts only when an active subscription names this profile user as payer.
        if (AppFeaturesModel.isEnableLockSubscription()) {
            val userOwnLocks = locks?.filter { (it.accessLevel == AccessLevel.OWNER) }
            userOwnLocks?.forEach {
                val lock = lockRepository.lockFromDB(it.lockId)
                lock?.let { lockTemp ->
                    if (lockTemp.isSupportLockSubscription()) {
                        val subscriptionResult = subscriptionRepository.getSubscriptionStatus(
                            houseId,
                            it.lockId,
                            "active"
                        )
                        // A failed or throwing status result is logged and skipped, so that lock
                        // is simply left out of hasOwnerLocks and the screen still loads.
                        try {
                            when (subscriptionResult) {
                                is AuResult.Success -> {
                                    val order = subscriptionResult.value.subscriptions.find { order ->
                                        order.orderPayer == userId
                                    }
                                    if (order != null) {
                                        hasOwnerLocks.add(it.lockId)
                                    }
                                }
                                is AuResult.Failure -> {
                                    val exception = ViewModelException(
                                        OperationType.EVENT,
                                        subscriptionResult.error,
                                        DefaultSupplementalErrorCodeMapper.invoke(subscriptionResult.error),
                                        null
                                    )
                                    logger.error("getSubscriptionStatus error $exception")
                                }
                            }
                        } catch (e: Exception) {
                            val exception = ViewModelException(
                                OperationType.EVENT,
                                e,
                                DefaultSupplementalErrorCodeMapper.invoke(e),
                                null
                            )
                            logger.error("getSubscriptionStatus error $exception")
                        }
                    }
                }
            }
        }

        //Is user locked?
        val registeredUserWrapper = AccessControlViewState.UserWrapper.RegisteredUserWrapper(user)
        // A paid subscription always clears the locked state. Otherwise the user is locked when
        // the house has any owned or accessible devices and the user is sole owner of none. For
        // example, two owned locks with no sole ownership give true. With zero such devices, only
        // the current user's own profile is locked.
        val isUserLocked =
            hasOwnerLocks.isEmpty() && (
                    ((house.ownedLocks().size + house.ownedWaSystems().size + house.ownedAlarmHubs().size + house.accessibleCameras().size > 0) && !house.isSoleOwnerForAnyDevice(
                        userId
                    )) ||
                            (house.ownedLocks().size + house.ownedWaSystems().size + house.ownedAlarmHubs().size + house.accessibleCameras().size == 0 && userIsCurrentUser)
                    )

        // Doorbells are refreshed before houseDoorbells is read below.
        doorbellRepository.updateDoorbellsOfHouse(house)

        val allDoorbells: List<Doorbell>
        // Credential-only users get no doorbells at all, which also keeps them out of the device
        // lists and mappings built next.
        if (user.isCredentialOnlyForHouse(house))
            allDoorbells = emptyList()
        else
            allDoorbells = house.houseDoorbells()
        val allLocks = house.houseLocks()
        val allWSystems = house.houseWaSystems()
        val allAlarms = house.houseAlarms()

        val (_, allAAEDevices, doorbellLockMapping) =
            BrabeFenUtils.createPermissionsManagementLists(
                allLocks,
                allDoorbells,
                allWSystems,
                allAlarms,
                true
            )

        // The user detail row is added first so it heads the list.
        itemList.add(
            UserDetailItem(
                type = AccessControlModelType.TYPE_USER_DETAILS,
                userWrapper = registeredUserWrapper
            )
        )


        // The maps start from the previous view state, so devices from earlier builds are kept and
        // entries with the same id are replaced.
        val lockMap = currentViewState?.lockMap?.toMutableMap() ?: mutableMapOf()
        val doorbellMap = currentViewState?.doorbellMap?.toMutableMap() ?: mutableMapOf()
        val allWindowActuatorMap: MutableMap<String, WindowActuatorSystem> =
            currentViewState?.windowActuatorMap?.toMutableMap() ?: mutableMapOf()
        val allAlarmHubsMap: MutableMap<String, AlarmHub> =
            currentViewState?.alarmHubsMap?.toMutableMap() ?: mutableMapOf()

        for (device in allAAEDevices) {
            // A doorbell without an id is skipped, and any other device type throws.
            when (device) {
                is Lock -> lockMap[device.id] = device
                is Doorbell -> device.id?.let { doorbellMap[it] = device }
                is WindowActuatorSystem -> allWindowActuatorMap[device.id] = device
                is AlarmHub -> allAlarmHubsMap[device.id] = device
                else -> throw IllegalStateException("Unhandled logical operation")
            }
        }


        val doorbellsIdMap: HashMap<String, UserAccessibleDoorbell> = HashMap()

        // With duplicate doorbell ids, the first entry is kept.
        doorbells?.forEach { key -> doorbellsIdMap.putIfAbsent(key.doorbellId, key) }

        locks?.forEach { key ->

            val allDoorbellsIDs = doorbellLockMapping.get(key.lockId)
            val userDoorbells: MutableList<UserAccessibleDoorbell> = arrayListOf()
            allDoorbellsIDs.forEach { key2 ->
                val doorbell = doorbellsIdMap[key2.id]
                if (doorbell != null)
                    userDoorbells.add(doorbell)
            }
            // The last argument marks locks this user pays a subscription for.
            addLockItems(
                itemList,
                lockMap,
                key,
                userDoorbells,
                allDoorbellsIDs,
                currentUser,
                registeredUserWrapper,
                hasOwnerLocks.contains(key.lockId))
        }

        doorbells?.forEach {
            // A doorbell the user can access gets a row only when it is also one of the house
            // devices.
            if (doorbellMap.containsKey(it.doorbellId))
                appendDoorbellItems(itemList, it, it.doorbellName, registeredUserWrapper)
        }

        waSystems?.forEach {
            addWindowSystemItems(it, itemList, allWindowActuatorMap, currentUser, registeredUserWrapper)

        }
        // The house is read again here, and alarm rows are added only when it has alarms and the
        // server returned alarm access.
        var userAlarms = houseRepository.houseFromDB(houseId)
        if(userAlarms?.hasAlarms() == true) {
            if (userAccessibleAlarm != null) {
                // A blank alarm id falls back to the first known alarm hub
                val alarmId = if(userAccessibleAlarm.alarmId.isBlank()) allAlarmHubsMap.values.stream().findFirst().get().alarmId else userAccessibleAlarm.alarmId
                addAlarmItems(
                    itemList,
                    allAlarmHubsMap,
                    userAccessibleAlarm,
                    currentUser,
                    registeredUserWrapper,
                    alarmRepository.getAlarmUserCredentialsFromDb(alarmId, user.userID),
                    houseId
                )
            }
        }

        // Locks passed here are the server list as filtered above, or null for alarm-code users.
        return ViewModelResult.Success.forInitialization(
            AccessControlViewState(
                currentUser,
                registeredUserWrapper,
                house,
                isUserLocked,
                allDoorbells,
                allLocks,
                allAlarms,
                allAAEDevices,
                lockMap,
                locks,
                doorbellMap,
                allWindowActuatorMap,
                allAlarmHubsMap,
                itemList,
                hasNoFullAccess,
                isCredentialOnly
            )
        )
    }

}
