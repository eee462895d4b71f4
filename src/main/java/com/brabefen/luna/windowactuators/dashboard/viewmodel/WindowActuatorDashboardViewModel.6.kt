package com.brabefen.luna.windowactuators.dashboard.viewmodel

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import android.app.Application
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.dashboard.WADashboardException
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.pelnetro.design.composables.card.WindowControlState
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    private val dispatcher: CoroutineDispatcher,
    private val systemRepository: WindowActuatorSystemRepository,
    private val groupRepository: WindowActuatorGroupRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val houseRepository: HouseRepository,
    private val lockRepository: LockRepository,
    private val dateFormat: BrabeFenDateFormat,
    private val deviceOnlineHelper: DeviceOnlineHelper,
) : AndroidViewModel(application) {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.java)
    }

    /**
     * Must be assigned before publicViewState is read, otherwise the getter throws. Each read
     * wraps it in a new read-only view.
     */
    private lateinit var viewStateFlow: MutableStateFlow<ViewModelResult<ViewState>>

    val publicViewState: StateFlow<ViewModelResult<ViewState>>
        get() {
            return viewStateFlow.asStateFlow()
        }

    private var dashboardListData: WindowActuatorDashBoardListData? = null

    lateinit var controlState: WindowControlState

    private var isOperatingOnDevice: Boolean = false

    private lateinit var groupId: String
    private lateinit var actuatorId: String
    private lateinit var systemId: String
    private var operations: List<WindowActuatorStatusType>? = null
    private var currentControlState: WindowControlState? = null
    private var deviceType : AAEDeviceType? = null

    private var hideModalPending: Boolean = false
    private var house: House? = null

    /**
     * A null device type means this dashboard shows a group and uses groupId; an actuator uses
     * actuatorId. The matching lateinit id must be assigned first, or reading it throws.
     */
    fun goSettings() {
        when (deviceType) {
            null -> viewStateFlow.update {
                ViewModelResult.Success.forEvent(ViewState.WindowGroupAndGroupIdData(groupId))
            }
            AAEDeviceType.WINDOW_ACTUATOR -> viewStateFlow.update {
                ViewModelResult.Success.forEvent(ViewState.WindowActuatorAndDeviceIdData(actuatorId))
            }
            else -> LOG.debug("goSettings no matching type: $deviceType")
        }
    }

    fun hidePelneTroWindowControlModal() {
        hideModalPending = true
    }


    /**
     * Returns true only when the refreshed house drops the current user from the role they held
     * before (user first, then owner). The first fetch, a failed fetch, or a user who held neither
     * role all return false after at most storing the house.
     */
    private suspend fun refreshHouseInfo(newSystem: WindowActuatorSystem): Boolean {
        val topLevelRepoResults = houseRepository.getHouseInfo(newSystem.houseId)
        return when (topLevelRepoResults) {
            is AuResult.Success -> {
                if (house == null) {
                    LOG.debug("The first time does not require comparing if the permissions have changed")
                    house = topLevelRepoResults.value
                    return false
                }
                // Membership as a user is checked before ownership, so someone who is both is
                // compared only as a user.
                if (house!!.hasUser(User.currentUser())) {
                    house = topLevelRepoResults.value
                    if (house!!.hasUser(User.currentUser())) {
                        return false
                    }
                } else if (house?.let {
                        it.hasOwner(
                            User.currentUser()
                        )
                    } == true) {
                    house = topLevelRepoResults.value
                    if (house!!.hasOwner(User.currentUser())) {
                        return false
                    }
                } else {
                    // With no prior role there is nothing to lose, so the new house is stored
                    // without comparison.
                    house = topLevelRepoResults.value
                    return false
                }
                // Reached only when a role held before the refresh is missing afterwards.
                true
            }
            is AuResult.Failure -> {
                LOG.warn("get house info error:${topLevelRepoResults.error}")
                false
            }
        }
    }

    // Waits for the window group to reflect the operation, then updates the control state
    private suspend fun performWindowOperation(index: Int, type: WindowActuatorStatusType) {
        // The flag is cleared in both branches, so a failed or unconfirmed wait still allows the
        // next operation.
        when (val winSystemFetchResult = fetchGroupWithRetry(index)) {
            is AuResult.Success -> {
                isOperatingOnDevice = false
                // False means the fetch succeeded but the group did not reach the requested state,
                // so the control state is re-emitted instead of the target one.
                if (winSystemFetchResult.value) {
                    val state = updateDefaultState(
                        index,
                        type
                    )
                    viewStateFlow.update {
                        ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(state))
                    }
                } else {
                    LOG.error("After the operation, window group has not been successfully operated")
                    applyStateAndWait { emitControlStateUpdate() }
                }
            }
            is AuResult.Failure -> {
                isOperatingOnDevice = false
                LOG.error("After the operation, window group wait for the operation interface to fail")
                applyStateAndWait { emitControlStateChange() }
            }
        }
    }

    private val disposables = CompositeDisposable()

    fun listenForOtaEvents(systemId: String) {
        // If the system is not in the database, no listener is registered.
        systemRepository.getSystemFromDb(systemId)?.let { system ->
            disposables.add(
                deviceOnlineHelper.listenForOtaEvents(system)
                    .doOnError { error -> handleOtaEventError(error) }
                    .subscribe { response ->
                        onOtaEventReceived(systemId, response)
                    }
            )
        }
    }

    // Fetches and updates the hub of this system, mapping a successful result with isHubOnline
    private suspend fun updateWindowActuatorHub(): AuResult<Boolean> {
        return hubRepository.getWindowActuatorHubAndUpdate(systemId)
            .map { result -> isHubOnline(result) }
    }

    override fun onCleared() {
        clearOtaEventListener()
        super.onCleared()
    }

    fun operateWindowControl(originalIndex: Int, index: Int) {
        // This check only logs; the method goes on to start another operation.
        if (isOperatingOnDevice) {
            LOG.debug("The previous operation is still in progress. isOperatingOnDevice is true")
        }
        val targetState = operations?.getOrNull(index)
        val operation = findOperation(targetState, deviceType)

        // The failure is emitted before the snapshot and the Processing event, so a rejected
        // operation leaves the control state untouched.
        if (operation == null) {
            LOG.error("operate window control WAOperation is null")
            viewStateFlow.update {
                ViewModelResult.Failure.forEvent("", WADashboardException.OperateWindowControlException)
            }
            return
        }
        // Snapshot of the control state before the operation
        currentControlState = WindowControlState.copy(controlState)

        viewStateFlow.update {
            ViewModelResult.Processing.forEvent("operate_window_control")
        }

        // Index -2 stands for a mixed position. Any other index outside the operation list,
        // including -1, gives a null original state.
        val originalState = if (originalIndex ==
            WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION.index
        ) {
            WindowActuatorStatusType.MIXED
        } else {
            operations?.getOrNull(originalIndex)
        }
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(
                ViewState.WindowControlStateData(
                    buildTransitionState(originalState, targetState)
                )
            )
        }
        // Set only after the transition state has been emitted, just before the background work
        // starts.
        isOperatingOnDevice = true
        viewModelScope.launch(dispatcher) {
            checkSystemPermission(
                permissionChangedHandler(),
                checkFailedHandler(),
                operationHandler(operation, index, targetState)
            )
        }
    }

    private var selectedIndex: Int = 0

    /**
     * Both values are negative, so they can never collide with a real index into the operation
     * list.
     */
    enum class WaSpecialPosition(val index: Int) {
        WINDOW_CONTROL_STATE_DEFAULT_POSITION(-1),
        WINDOW_CONTROL_STATE_MIXED_POSITION(-2)
    }

}
