package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.metrics.AndroidTicker
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.WindowActuatorLockResponse
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.dashboard.WADashboardException
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.ota.OtaComponentStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote
import com.brabefen.luna.windowactuators.repository.WindowActuatorActuatorRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.google.common.base.Stopwatch
import com.google.gson.JsonObject
import com.pelnetro.design.animations.LottieAnimation
import com.pelnetro.design.composables.card.WindowControlItem
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.gray500
import com.pelnetro.design.theme.red500
import com.quabevan.util.orDefault
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The window actuator dashboard of one system: its groups, actuators and remotes, the operation
 * panel of the one selected, OTA and access events; the UI reads [viewState].
 */
@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    private val systemRepository: WindowActuatorSystemRepository,
    private val groupRepository: WindowActuatorGroupRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val otaRepository: WindowActuatorOtaRepository,
    private val houseRepository: HouseRepository,
    private val dateFormat: BrabeFenDateFormat,
) : AndroidViewModel(application) {


    /**
     * One logger for the class, named after its simple name and shared by every instance.
     */
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.simpleName)
    }


    /**
     * Negative sentinels stored as a control state's selected index when the current status has no
     * row in the operations list; being negative they never clash with a real list position.
     * operateWindowControl reads -2 back as the MIXED origin when it picks a transition animation.
     */
    enum class WaSpecialPosition(val index: Int) {
        WINDOW_CONTROL_STATE_DEFAULT_POSITION(-1),
        WINDOW_CONTROL_STATE_MIXED_POSITION(-2);
    }


    /**
     * Holds the OTA event subscriptions made by listenForOtaEvents; clearOtaEventListener and
     * onCleared dispose them, and clear leaves the container usable for later subscriptions.
     */
    private val disposables = CompositeDisposable()

    /**
     * Every state is wrapped in a ViewModelResult and written to viewStateFlow, mostly with
     * forEvent; because the flow keeps only its latest value, each update replaces the previous
     * state rather than queueing behind it.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        
        // Chosen by updateDashboardState whenever the hub reports offline, before the device list
        // is even looked at; supportOmni comes from the fetched system.
        data class DashBoardOffline(
            val supportOmni: Boolean
        ) : ViewState()

        // isOwner comes from the locally stored copy of the system and is false when that copy is
        // missing; emptyScreenType is picked from omni support and lock presence.
        data class DashBoardEmpty(
            val isOwner: Boolean,
            val hasOtaUpdate: Boolean = false,
            val emptyScreenType: EmptyScreenType
        ) : ViewState()

        // The two Boolean? flags are tri-state counts of offline and obstructed devices, and the
        // matching single name is filled only when its flag is false; the OTA flags and failedList
        // are copied straight from the list data.
        data class DashBoardListAndOfflineAndObstructedData(
            val isOwner: Boolean,
            val list: WindowActuatorDashBoardListData,
            val isMultipleDevicesOffline: Boolean? = null,
            val isMultipleDevicesObstructed: Boolean? = null,
            val singleOfflineName: String = "",
            val singleObstructedName: String = "",
            val hasOtaUpdate: Boolean = false,
            val hasOtaSuccess: Boolean = false,
            val hasOtaFailure: Boolean = false,
            val failedList: List<OtaStatusDetail> = listOf()
        ) : ViewState()

        // Sent by checkUserAccess only after the access check passes; index carries the operation
        // value the caller passed in.
        data class OpenOperationPanel(
            val type: AAEDeviceType?,
            val index: Int,
            val list: WindowActuatorDashBoardListData
        ) : ViewState()

        // Emitted by onOtaEventReceived when the refetched OTA status has no device left after
        // filtering for failures.
        object OtaSuccessState : ViewState()

        // failedList holds the devices that filterUnsuccessfulDetails kept, and it is never empty
        // when this state is sent.
        data class OtaFailureState(
            val failedList: List<OtaStatusDetail>
        ) : ViewState()

        // Emitted at the start of the next dashboard load when hidePelneTroWindowControlModal has
        // been called since the last load.
        object HidePelneTroWindowControlModal: ViewState()

        // Emitted by checkSystemPermission when refreshHouseInfo reports that the user's role in
        // the house was lost.
        object AccessChanged : ViewState()
        object CloseOperationPanel : ViewState()
        // Sent by goSettings when no device type is selected, so the group settings open for the
        // stored groupId.
        data class WindowGroupAndGroupIdData(val groupId: String) : ViewState()
        // Sent by goSettings for either actuator device type, carrying the stored actuatorId.
        data class WindowActuatorAndDeviceIdData(val deviceId: String) : ViewState()
        // Carries the control panel state; every emit helper and most operation steps publish
        // controlState through this wrapper.
        data class WindowControlStateData(val state: WindowControlState) : ViewState()
    }


    /**
     * Latest OTA status fetched after an OTA event; the local variable of the same name in
     * getWindowActuatorDashboardList is separate from this field.
     */
    private var otaStatus: OtaStatus? = null

    /**
     * Last house info seen by refreshHouseInfo; it stays null until the first successful fetch,
     * and that first value becomes the baseline for detecting a later loss of access.
     */
    private var house: House? = null

    /**
     * Set by hidePelneTroWindowControlModal and consumed, then reset, by the next
     * getWindowActuatorDashboardList.
     */
    private var hideModalPending = false


    /**
     * Cached result of the last dashboard load. getActuatorDetail indexes its groupList or
     * actuatorList with selectedIndex, so it must be filled before a row can be opened.
     */
    private var dashboardListData: WindowActuatorDashBoardListData? = null

    /**
     * Row index of the opened group or actuator; it is -1 until getActuatorDetail receives a
     * non-negative index, and later calls without an index reuse it.
     */
    private var selectedIndex: Int = -1

    /**
     * Snapshot taken by operateWindowControl just before an operation; checkHubAndUpdateGroup and
     * checkHubAndUpdateStatus restore it when re-reading the device fails.
     */
    private var currentControlState: WindowControlState? = null

    private var hasLoaded = false


    /**
     * Current control panel state. The buildControlState overloads create it, and
     * updateControlState, updateDefaultState and showNoConnection replace it; the emit helpers
     * publish whatever it holds at the time they run.
     */
    private var controlState: WindowControlState =
        WindowControlState.Initialization


    /**
     * Accent for Information states of unknown statuses.
     */
    private val grayColor = gray500

    /**
     * Accent for Information states of blocked actuators and groups in ERROR.
     */
    private val infoDelayB = red500


    // This property is for ViewModel -> Ui communication
    private val viewStateFlow: MutableStateFlow<ViewModelResult<ViewState>> =
        MutableStateFlow(ViewModelResult.Success.forInitialization(ViewState.Initialization))

    /**
     * Read-only wrapper around the same flow that viewState exposes, so both properties carry
     * identical values.
     */
    val publicViewState: StateFlow<ViewModelResult<ViewState>>
        get() {
            return viewStateFlow.asStateFlow()
        }


    /**
     * Created once per view model; it is used only to listen for OTA events.
     */
    protected val deviceOnlineHelper = deviceOnlineHelperFactory.create()


    /**
     * Set by getWindowActuatorDashboardList and read by every repository call here, so a load must
     * happen first. checkUserAccess does nothing while it is still empty.
     */
    var systemId = ""

    /**
     * Set by getActuatorDetail on the actuator path; operate and checkHubAndUpdateStatus address
     * the device through it.
     */
    var actuatorId = ""

    /**
     * Set by getActuatorDetail on the group path; operate, fetchGroupWithRetry and
     * checkHubAndUpdateGroup read it.
     */
    var groupId = ""

    /**
     * Display name used in the titles built by updateControlState and updateDefaultState; it holds
     * the actuator's name or the group's name, or empty text when the group has no name.
     */
    var actuatorName = ""

    /**
     * A null value marks a selected group: getWAOperation, operate and goSettings all take their
     * group branch on null. getActuatorDetail treats every value other than WINDOW_ACTUATOR_WA as
     * a group.
     */
    var deviceType: AAEDeviceType? = AAEDeviceType.WINDOW_ACTUATOR_WA

    /**
     * Operation rows of the opened device. Indices coming from the UI, and the targets that
     * polling compares against, refer to this list, and every status fetch replaces it.
     */
    var operations: List<WindowActuatorStatusType>? = listOf()


    //
    // region privateFunction
    //

    private fun emitControlStateEvent() {
        // Publishes the current controlState as a WindowControlStateData event; update ignores the
        // previous value. performOperation calls this when the actuator did not reach its target.
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }

    private fun emitControlStateChange() {
        // Same publication of controlState, used by performWindowOperation after the group poll
        // failed outright.
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }

    private fun emitControlStateUpdate() {
        // Same publication of controlState, used by performWindowOperation when the group polled
        // back without the target status.
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }

    private fun emitControlStateRefresh() {
        // Same publication of controlState, used by performOperation when the operation-result
        // check itself failed.
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }


    /**
     * Turns an actuator's settings into panel state. An offline actuator always gets NoConnection,
     * whatever its status. Online actuators get Default for the four settled positions, gray
     * Information for UNKNOWN, red Information for BLOCKED and NoConnection for every other
     * status.
     */
    private fun buildControlState(actuatorSettings: WindowActuatorActuatorSettings): WindowControlState =
        if (actuatorSettings.isOnline) {
            when (actuatorSettings.currentState) {
                WindowActuatorStatusType.CLOSED, WindowActuatorStatusType.ONE_THIRD,
                WindowActuatorStatusType.TWO_THIRDS, WindowActuatorStatusType.FLAT -> {
                    // The settled positions get the large icon, and a title formatted from the
                    // actuator name and the label of its current state.
                    val icon = getStatusIconLarge(actuatorSettings.currentState)
                    val text = getApplication<Application>().resources.getString(
                        2132087955,
                        actuatorSettings.actuatorName,
                        getOperationLabel(actuatorSettings.currentState)
                    )
                    // The rows keep the order of the settings' operations list, so a row index
                    // from the UI is also an index into operations; a null list gives no rows.
                    val labels = actuatorSettings.operations?.map { operation ->
                        WindowControlItem(getOperationLabel(operation), getStatusIcon(operation))
                    } ?: listOf()
                    // Selects the row of the current state, or a sentinel when it has no row. For
                    // operations [CLOSED, ONE_THIRD, TWO_THIRDS], TWO_THIRDS selects 2; FLAT
                    // missing from the list selects -2, and CLOSED missing from the list selects
                    // -1.
                    val index = indexOfOperation(
                        actuatorSettings.operations, actuatorSettings.currentState,
                        getSpecialPosition(actuatorSettings.currentState).index
                    )
                    WindowControlState.Default(icon, title = text, selectedIndex = index, items = labels)
                }
                // UNKNOWN keeps the operation rows, so the user can still pick one, but selects no
                // row.
                WindowActuatorStatusType.UNKNOWN -> {
                    val icon = getStatusIcon(actuatorSettings.currentState)
                    val text = getApplication<Application>().resources.getString(2132087953)
                    val info = getApplication<Application>().resources.getString(2132087954)
                    val labels = actuatorSettings.operations?.map { operation ->
                        WindowControlItem(getOperationLabel(operation), getStatusIcon(operation))
                    } ?: listOf()
                    WindowControlState.Information(
                        icon, grayColor, text, info, WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION.index, labels
                    )
                }
                // BLOCKED is shown like UNKNOWN but with the red accent and its own texts; it
                // never selects a row.
                WindowActuatorStatusType.BLOCKED -> {
                    val icon = getStatusIcon(actuatorSettings.currentState)
                    val text = getApplication<Application>().resources.getString(2132087940)
                    val info = getApplication<Application>().resources.getString(2132087941)
                    val labels = actuatorSettings.operations?.map { operation ->
                        WindowControlItem(getOperationLabel(operation), getStatusIcon(operation))
                    } ?: listOf()
                    WindowControlState.Information(icon, infoDelayB, text, info, WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION.index, labels)
                }
                else -> {
                    // any other status is shown like an offline actuator
                    WindowControlState.NoConnection(Icons.WIFI_SLASH, getApplication<Application>().resources.getString(2132087936), getApplication<Application>().resources.getString(2132087927))
                }
            }
        } else {
            // Offline takes priority over any reported status.
            WindowControlState.NoConnection(Icons.WIFI_SLASH, getApplication<Application>().resources.getString(2132087936), getApplication<Application>().resources.getString(2132087927))
        }


    /**
     * Finds the index of the operation in the operations list, or returns the given default
     */
    private fun indexOfOperation(operations: List<WindowActuatorStatusType>?, status: WindowActuatorStatusType?, defaultType: Int): Int {
        // indexOf gives -1 for a status that is absent, and the safe call gives null for a missing
        // list; both fall back to defaultType. For operations [OPEN, CLOSE] and status HALF, the
        // result is defaultType.
        val find = operations?.indexOf(status)
        return if (find != null && find >= 0) {
            find
        } else {
            defaultType
        }
    }


    /**
     * Small per-row icon. Transitional and unknown statuses reuse the nearest settled icon;
     * CLOSING shares the closed icon and STOPPED_MIDPOINT the 50% icon, and any unlisted or null
     * status falls back to the open icon.
     */
    private fun getStatusIcon(currentState: WindowActuatorStatusType?) =
        when (currentState) {
            WindowActuatorStatusType.CLOSED -> Icons.WINDOW_ACTUATOR_CLOSED
            WindowActuatorStatusType.OPEN_25 -> Icons.WINDOW_ACTUATOR_25
            WindowActuatorStatusType.ONE_THIRD -> Icons.WINDOW_ACTUATOR_33
            WindowActuatorStatusType.HALF -> Icons.WINDOW_ACTUATOR_50
            WindowActuatorStatusType.TWO_THIRDS -> Icons.WINDOW_ACTUATOR_66
            WindowActuatorStatusType.OPEN_75 -> Icons.WINDOW_ACTUATOR_75
            WindowActuatorStatusType.FLAT -> Icons.WINDOW_ACTUATOR_OPEN
            WindowActuatorStatusType.BLOCKED -> Icons.WINDOW_ACTUATOR_OPEN
            WindowActuatorStatusType.CLOSING -> Icons.WINDOW_ACTUATOR_CLOSED
            WindowActuatorStatusType.OPENING ->  Icons.WINDOW_ACTUATOR_OPEN
            WindowActuatorStatusType.STOPPED_MIDPOINT ->  Icons.WINDOW_ACTUATOR_50
            WindowActuatorStatusType.UNKNOWN -> Icons.WINDOW_ACTUATOR_OPEN
            else -> Icons.WINDOW_ACTUATOR_OPEN
        }


    /**
     * Large header icon. Only CLOSED and CLOSING get the closed artwork; every other status, null
     * included, gets the open one.
     */
    private fun getStatusIconLarge(currentState: WindowActuatorStatusType?) =
        when (currentState) {
            WindowActuatorStatusType.CLOSED -> Icons.WINDOW_ACTUATOR_CLOSED_LARGE
            WindowActuatorStatusType.OPEN_25 -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.ONE_THIRD -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.HALF -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.TWO_THIRDS -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.OPEN_75 -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.FLAT -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.BLOCKED -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.CLOSING -> Icons.WINDOW_ACTUATOR_CLOSED_LARGE
            WindowActuatorStatusType.OPENING ->  Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.STOPPED_MIDPOINT ->  Icons.WINDOW_ACTUATOR_OPEN_LARGE
            WindowActuatorStatusType.UNKNOWN -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
            else -> Icons.WINDOW_ACTUATOR_OPEN_LARGE
        }


    /**
     * The control panel's operations (OPEN, CLOSE, HALF, VENT) have their labels, as the list's
     * rows name them. OPEN_25, OPEN_75, CLOSING, OPENING and null have no label of their own. They
     * fall through to the UNKNOWN text.
     */
    private fun getOperationLabel(operation: WindowActuatorStatusType?): String =
        when (operation) {
            WindowActuatorStatusType.OPEN -> getApplication<Application>().resources.getString(R.string.window_actuator_dashboard_open)
            WindowActuatorStatusType.CLOSE -> getApplication<Application>().resources.getString(R.string.window_actuator_dashboard_closed)
            WindowActuatorStatusType.HALF -> getApplication<Application>().resources.getString(R.string.window_actuator_dashboard_half)
            WindowActuatorStatusType.VENT -> getApplication<Application>().resources.getString(R.string.window_actuator_dashboard_vent)
            WindowActuatorStatusType.CLOSED -> getApplication<Application>().resources.getString(2132087918)
            WindowActuatorStatusType.ONE_THIRD -> getApplication<Application>().resources.getString(2132087917)
            WindowActuatorStatusType.TWO_THIRDS -> getApplication<Application>().resources.getString(2132087919)
            WindowActuatorStatusType.FLAT -> getApplication<Application>().resources.getString(2132087923)
            WindowActuatorStatusType.STOPPED_MIDPOINT -> getApplication<Application>().resources.getString(2132087920)
            WindowActuatorStatusType.BLOCKED -> getApplication<Application>().resources.getString(2132087921)
            WindowActuatorStatusType.UNKNOWN -> getApplication<Application>().resources.getString(2132087922)
            else -> getApplication<Application>().resources.getString(2132087922)
        }


    /**
     * Only FLAT, BLOCKED and MIXED map to the mixed position. Of these, only FLAT reaches this call in an
     * actuator's buildControlState, because BLOCKED has its own branch and always uses the default
     * position, and only MIXED in a group's.
     */
    private fun getSpecialPosition(state: WindowActuatorStatusType?) =
        when (state) {
            WindowActuatorStatusType.FLAT -> WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION
            WindowActuatorStatusType.BLOCKED -> WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION
            WindowActuatorStatusType.MIXED -> WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION
            // Every status not listed above, null included, maps to the default position -1.
            WindowActuatorStatusType.CLOSING -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            WindowActuatorStatusType.OPENING -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            WindowActuatorStatusType.STOPPED_MIDPOINT -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            WindowActuatorStatusType.UNKNOWN -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            else -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
        }

    /**
     * Chosen by updateDashboardState when no window actuator devices are listed. Without omni
     * support the result is ONLY_SUPPORT_WINDOW_ACTUATOR even if a lock exists; with support, a
     * lock gives ONLY_LOCK_CONNECTED and otherwise NO_DEVICE_CONNECTED.
     */
    enum class EmptyScreenType {
        ONLY_SUPPORT_WINDOW_ACTUATOR,
        NO_DEVICE_CONNECTED,
        ONLY_LOCK_CONNECTED
    }

    /**
     * Maps an operation row and the selected device type to a command. WINDOW_ACTUATOR_WA gets the
     * single-actuator variant, null (a group) gets the group variant, and any other type,
     * WINDOW_ACTUATOR included, gets null. Statuses other than OPEN, CLOSE, HALF and VENT also
     * give null. For example VENT with a null type gives WA_OPERATE_GROUP_VENT, and
     * operateWindowControl turns any null into OperateWindowControlException.
     */
    private fun getWAOperation(type: WindowActuatorStatusType?, aaeDeviceType: AAEDeviceType?): WAOperation? {
        return when (type) {
            WindowActuatorStatusType.OPEN -> {
                if (aaeDeviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                    WAOperation.WA_OPERATE_OPEN
                } else if (aaeDeviceType == null) {
                    WAOperation.WA_OPERATE_GROUP_OPEN
                } else {
                    null
                }
            }
            WindowActuatorStatusType.CLOSE -> {
                if (aaeDeviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                    WAOperation.WA_OPERATE_CLOSE
                } else if (aaeDeviceType == null) {
                    WAOperation.WA_OPERATE_GROUP_CLOSE
                } else {
                    null
                }
            }
            WindowActuatorStatusType.HALF -> {
                if (aaeDeviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                    WAOperation.WA_OPERATE_HALF
                } else if (aaeDeviceType == null) {
                    WAOperation.WA_OPERATE_GROUP_HALF
                } else {
                    null
                }
            }
            WindowActuatorStatusType.VENT -> {
                if (aaeDeviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                    WAOperation.WA_OPERATE_VENT
                } else if (aaeDeviceType == null) {
                    WAOperation.WA_OPERATE_GROUP_VENT
                } else {
                    null
                }
            }
            else -> null
        }
    }


    /**
     * Picks the dashboard screen from the loaded list in a fixed order: an offline hub wins even
     * when devices exist, then an empty device list, and only then the full list with its offline,
     * obstructed and OTA details.
     */
    private fun updateDashboardState(list: WindowActuatorDashBoardListData, supportOmni: Boolean) {
        return when {
            !list.hubIsOnline() -> {
                viewStateFlow.update {
                    ViewModelResult.Success.forEvent(
                        ViewState.DashBoardOffline(supportOmni)
                    )
                }
            }
            list.isWADeviceEmpty() -> {
                // With omni support false the lock check is skipped.
                val emptyScreenType = if (supportOmni.not()) {
                    EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR
                } else if (list.hasLock()) {
                    EmptyScreenType.ONLY_LOCK_CONNECTED
                } else {
                    EmptyScreenType.NO_DEVICE_CONNECTED
                }
                viewStateFlow.update {
                    ViewModelResult.Success.forEvent(
                        ViewState.DashBoardEmpty(
                            isOwner = systemRepository.getSystemFromDb(systemId)?.hasOwner(User.currentUser())
                                ?: false,
                            hasOtaUpdate = list.hasOtaUpdate,
                            emptyScreenType = emptyScreenType
                        )
                    )
                }
            }
            else -> {
                // Both names stay empty unless exactly one device is offline or obstructed.
                var offlineDeviceName = ""
                var obstructedDeviceName = ""
                // true: several devices, false: exactly one device, null: none
                val offlineDevicesAmountType = when {
                    list.offlineDevicesAmount() > 1 -> {
                        true
                    }
                    list.offlineDevicesAmount() == 1 -> {
                        offlineDeviceName = list.getOfflineDeviceName()
                        false
                    }
                    else -> {
                        null
                    }
                }
                // Testing for exactly one before more than one gives the same result as the
                // offline block, since the two cases cannot overlap.
                val obstructedDeviceAmountType = when {
                    list.obstructedDevicesAmount() == 1 -> {
                        obstructedDeviceName = list.getObstructedDeviceName()
                        false
                    }
                    list.obstructedDevicesAmount() > 1 -> {
                        true
                    }
                    else -> {
                        null
                    }
                }

                // Ownership is read from the locally stored system at emit time and falls back to
                // false when it is missing.
                viewStateFlow.update {
                    ViewModelResult.Success.forEvent(
                        ViewState.DashBoardListAndOfflineAndObstructedData(
                            isOwner = systemRepository.getSystemFromDb(systemId)?.hasOwner(User.currentUser())
                                ?: false,
                            list = list,
                            isMultipleDevicesOffline = offlineDevicesAmountType,
                            isMultipleDevicesObstructed = obstructedDeviceAmountType,
                            singleOfflineName = offlineDeviceName,
                            singleObstructedName = obstructedDeviceName,
                            hasOtaUpdate = list.hasOtaUpdate,
                            hasOtaSuccess = list.hasOtaSuccess,
                            hasOtaFailure = list.hasOtaFailure,
                            failedList = list.getFailedList()
                        )
                    )
                }
            }
        }
    }


    /**
     * Re-reads the selected group after an operation that did not confirm. A failed or offline hub
     * check, or an offline group, ends in NoConnection through showNoConnection. A fetched group
     * rebuilds operations and controlState, and a failed fetch or a thrown exception restores the
     * pre-operation snapshot. Each path ends by calling updateState, directly or through
     * showNoConnection, so the caller publishes whatever controlState ends up holding.
     */
    private suspend fun checkHubAndUpdateGroup(updateState: () -> Unit) {
        when (val result = updateWindowActuatorHub()) {
            is AuResult.Success -> {
                if (result.value.not()) {
                    showNoConnection(updateState)
                    return
                }
                // The fetch runs outside the try below, so only errors raised while handling its
                // result reach the catch.
                val statusResult = groupRepository.getWindowActuatorSystemGroupById(systemId, groupId)
                val operationType = OperationType.EVENT
                try {
                    when (statusResult) {
                        is AuResult.Success -> {
                            // run is inline, so the return below leaves checkHubAndUpdateGroup
                            // itself and skips the rebuild.
                            statusResult.value.run {
                                if (isOnline.not()) {
                                    showNoConnection(updateState)
                                    return
                                }
                                // Qualified with the outer this because, inside run, the bare name
                                // operations refers to the group's own property.
                                this@WindowActuatorDashboardViewModel.operations = operations
                                controlState = buildControlState(this)
                                updateState.invoke()
                            }
                        }
                        is AuResult.Failure -> {
                            val exception = ViewModelException(
                                operationType,
                                statusResult.error,
                                DefaultSupplementalErrorCodeMapper(statusResult.error)
                            )
                            // The wrapped exception only feeds the log message here; the UI gets
                            // the restored state instead of a failure event.
                            LOG.error("obtainCurrentGroupStatusAndUpdate error: ${exception.error}")
                            // fall back to the last known control state
                            currentControlState?.let { controlState = it }
                            updateState.invoke()
                        }
                    }
                } catch (e: Exception) {
                    // Reached when building the state or reading resources throws; the snapshot is
                    // restored the same way as for a failed fetch.
                    val exception = ViewModelException(operationType, e, DefaultSupplementalErrorCodeMapper(e))
                    LOG.error("obtainCurrentGroupStatusAndUpdate error: ${exception.error}")
                    currentControlState?.let { controlState = it }
                    updateState.invoke()
                }
            }
            is AuResult.Failure -> {
                // An unreachable hub is treated like an offline hub.
                LOG.error("check hub status error:${result.error}")
                showNoConnection(updateState)
            }
        }
    }


    /**
     * Actuator twin of checkHubAndUpdateGroup: the same hub check and the same fallbacks, but it
     * reads the settings of actuatorId and rebuilds the state through the settings overload of
     * buildControlState.
     */
    private suspend fun checkHubAndUpdateStatus(updateState: () -> Unit) {
        when (val result = updateWindowActuatorHub()) {
            is AuResult.Success -> {
                if (result.value.not()) {
                    showNoConnection(updateState)
                    return
                }
                val statusResult =
                    settingsRepository.getWindowActuatorActuatorSettings(systemId, actuatorId)
                val operationType = OperationType.EVENT
                try {
                    when (statusResult) {
                        is AuResult.Success -> {
                            statusResult.value.run {
                                // As in the group version, this return leaves the whole function
                                // because run is inline.
                                if (isOnline.not()) {
                                    showNoConnection(updateState)
                                    return
                                }
                                // The outer this is needed because the settings object also has an
                                // operations property.
                                this@WindowActuatorDashboardViewModel.operations = operations
                                controlState = buildControlState(this)
                                updateState.invoke()
                            }
                        }
                        is AuResult.Failure -> {
                            val exception = ViewModelException(
                                operationType,
                                statusResult.error,
                                DefaultSupplementalErrorCodeMapper(statusResult.error)
                            )
                            LOG.error("obtainCurrentStatusAndUpdate error: ${exception.error}")
                            // fall back to the last known control state
                            currentControlState?.let { controlState = it }
                            updateState.invoke()
                        }
                    }
                } catch (e: Exception) {
                    val exception = ViewModelException(operationType, e, DefaultSupplementalErrorCodeMapper(e))
                    // A thrown exception falls back to the snapshot, the same as a failed
                    // response.
                    LOG.error("obtainCurrentStatusAndUpdate error: ${exception.error}")
                    currentControlState?.let { controlState = it }
                    updateState.invoke()
                }
            }
            is AuResult.Failure -> {
                LOG.error("check hub status error:${result.error}")
                showNoConnection(updateState)
            }
        }
    }


    /**
     * Builds the optimistic panel shown while a command is sent. When a transition animation
     * exists and the panel is Default, it keeps that panel but sets the animation and clears
     * loading. With no animation, an Information panel and a non-null target, it switches to a
     * Default header for the target and keeps the rows. Anything else leaves controlState
     * unchanged. For example, origin MIXED (index -2) and target OPEN give WA_MIX_OPEN.
     */
    private fun updateControlState(
        originalState: WindowActuatorStatusType?,
        targetState: WindowActuatorStatusType?
    ): WindowControlState {
        val animation = getTransitionAnimation(originalState, targetState)
        if (animation != null) {
            (controlState as? WindowControlState.Default)?.let {
                controlState = it.copy(isLoading = false, animation = animation)
            }
        } else if (targetState != null && controlState is WindowControlState.Information) {
            val state = getApplication<Application>().resources.getString(
                R.string.system_doorsrollingdoors_controller_card_status_title,
                actuatorName,
                getOperationLabel(targetState)
            )
            controlState = WindowControlState.Default(
                getStatusIconLarge(targetState),
                title = state,
                items = (controlState as? WindowControlState.Information)?.list ?: emptyList()
            )
        }
        return controlState
    }

    var lastControlState: WindowControlState? = null


    /**
     * Replaces controlState with the not-reachable panel and then runs updateState so the caller
     * can publish it; the checkHub functions use this for every offline or unreachable case.
     */
    fun showNoConnection(updateState:() -> Unit) {
        controlState = WindowControlState.NoConnection(iconRes = Icons.WIFI_SLASH, title = getApplication<Application>().resources.getString(R.string.device_not_reachable_title),
            subTitle = getApplication<Application>().resources.getString(R.string.device_not_reachable_sub_title))
        updateState()
    }


    /**
     * Applied once the device has confirmed the target. A Default panel gets the target's large
     * icon, a fresh title and the chosen row; an Information panel only gets the row; any other
     * panel, such as NoConnection, is returned unchanged.
     */
    fun updateDefaultState(
        index: Int,
        targetState: WindowActuatorStatusType,
    ): WindowControlState {
        val prevState = controlState
        if (prevState is WindowControlState.Default) {
            val iconRes = getStatusIconLarge(currentState = targetState)
            val label = getApplication<Application>().resources.getString(R.string.dynamic_label, actuatorName, getOperationLabel(targetState))

            controlState = prevState.copy(icon = iconRes, isLoading = false, title = label, selectedIndex = index)
        }
        else if(prevState is WindowControlState.Information) {
            controlState = prevState.copy(selectedIndex = index)
        }
        return controlState
    }


    // Polls the group until its actuator status matches the operation at targetIndex,
    // giving up after 45 seconds or after the last attempt.
    suspend fun fetchGroupWithRetry(targetIndex: Int): AuResult<Boolean> {

        // The AndroidTicker-backed stopwatch measures the wall time checked against the 45 second
        // cap below.
        val stopwatch: Stopwatch = Stopwatch.createUnstarted(AndroidTicker)
        stopwatch.start()

        // Up to 15 fetches with 3000 ms between them: 14 waits add up to 42 s, so the 45 s cap
        // only ends the loop early when the fetches themselves are slow.
        val maxAttempts = 15
        var currentAttempt = 0
        val delayPeriodMs = 3000L
        var apiResult: AuResult<WindowActuatorGroup>? = null
        var exception: Throwable? = null

        while (currentAttempt < maxAttempts) {
            try {
                apiResult = groupRepository.getWindowActuatorSystemGroupById(
                        systemId = systemId,
                        groupId = groupId
                    )
                if(apiResult is AuResult.Success<WindowActuatorGroup>) {
                    // A matching status ends polling at once. get, unlike getOrNull in
                    // isStatusAtIndex, throws for an out-of-range index; that exception is caught
                    // below, logged and counted as a failed attempt.
                    if(apiResult.value.actuatorStatus == operations?.get(targetIndex)) {
                        break
                    }
                }
                // The time cap is checked only after a non-matching attempt and is inclusive, so
                // an attempt finishing at exactly 45000 ms stops the loop.
                if(stopwatch.elapsed(TimeUnit.MILLISECONDS) >= 45000L) {
                    break
                }
            } catch (e: CancellationException) {
                // Cancellation and interruption are rethrown rather than counted as attempts, so
                // cancelling the scope stops polling instead of being retried.
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                KTLOG.warn("Execution Failed", e)
                exception = e
            }

            // Failed responses, non-matching statuses and exceptions each use up one attempt.
            currentAttempt++

            if (currentAttempt < maxAttempts && delayPeriodMs > 0) {
                // No delay follows the final attempt.
                delay(delayPeriodMs)
            }
        }
        // The last response is kept even when it is a Failure; an exception is thrown only when no
        // attempt returned a response at all.
        val result = apiResult ?: throw exception.orDefault("Execution failed after $maxAttempts attempts")
        stopwatch.stop()
        // A successful group becomes true only when its status equals the requested row. For
        // operations [OPEN, CLOSE, HALF], target 1 and a group reporting CLOSE, the result is
        // true; a Failure passes through map unchanged.
        return result.map { isStatusAtIndex(targetIndex, it.value) }
    }

    var houseId: String = ""


    /**
     * Actuator path after the command was accepted: it asks the system whether the operation at
     * targetIndex took effect. Confirmation updates and publishes the Default panel; a negative
     * answer or a failed check re-reads the actuator through checkHubAndUpdateStatus, which
     * publishes the real state or a fallback.
     */
    suspend fun performOperation(targetIndex: Int, targetState: WindowActuatorStatusType) {
        // The same get as in polling: an index outside operations throws here.
        val statusType = operations?.get(targetIndex)
        /** Check operation response **/
        when (val result = systemRepository.checkOperationResult(systemId, statusType)) {
            is AuResult.Success -> {
                hasLoaded = false
                if (result.value) {
                    /** window actuator has been successfully operated **/
                    val state = updateDefaultState(targetIndex, targetState)
                    viewStateFlow.update {
                        ViewModelResult.Success.forEvent(
                            ViewState.WindowControlStateData(state = state)
                        )
                    }
                } else {
                    /** window actuator has not been successfully operated **/
                    LOG.error("After the operation, window actuator has not been successfully operated")

                    checkHubAndUpdateStatus {
                        emitControlStateEvent()
                    }
                }
            }
            is AuResult.Failure -> {
                hasLoaded = false
                LOG.error("After the operation, window actuator wait for the operation interface to fail")
                checkHubAndUpdateStatus {
                    emitControlStateRefresh()
                }
            }
        }
    }


    /**
     * Fetches the OTA status up to 5 times, 3000 ms apart. A success stops at once; a Failure
     * response is retried only while less than 45 s have passed, which 5 attempts with 4 waits
     * (about 12 s) reach only when calls are slow. Exceptions are retried whatever the elapsed
     * time.
     */
    suspend fun fetchOtaStatusWithRetry(systemId: String): AuResult<OtaStatus> {
        val stopwatch = Stopwatch.createUnstarted(AndroidTicker)
        stopwatch.start()

        val maxRetries = 5
        val retryDelayMs = 3000L

        var result: AuResult<OtaStatus>? = null
        var lastError: Throwable? = null
        var currentAttempt = 0

        // Failed responses and exceptions are retried; failed responses only within 45 seconds
        while (currentAttempt < maxRetries) {
            // Cleared at the start of each attempt, so lastError only reflects an exception from
            // the most recent attempt.
            lastError = null
            try {
                val response = otaRepository.getWaOtaStatus(systemId)
                result = response
                val shouldRetry = when (response) {
                    is AuResult.Success -> false
                    is AuResult.Failure -> stopwatch.elapsed(TimeUnit.MILLISECONDS) < 45000L
                }
                // With no retry due, the loop stops with this response in result.
                if (!shouldRetry) {
                    break
                }

                currentAttempt++
                if (currentAttempt < maxRetries && retryDelayMs > 0L) {
                    delay(retryDelayMs)
                }
            } catch (e: CancellationException) {
                // As in fetchGroupWithRetry, cancellation and interruption escape the retry loop.
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                KTLOG.warn("Execution Failed", e)
                lastError = e
                currentAttempt++
                if (currentAttempt < maxRetries && retryDelayMs > 0L) {
                    delay(retryDelayMs)
                }
            }
        }

        // A response, even a Failure, is returned as is; only when every attempt threw is
        // lastError raised, with the message as the fallback.
        val otaStatus = result ?: throw lastError.orDefault("Execution failed after $maxRetries attempts")
        stopwatch.stop()
        return otaStatus
    }


    /**
     * Opens the operation panel only after a fresh access check passes; with no systemId yet it
     * silently does nothing. A failed check emits the failure states from checkSystemPermission
     * instead.
     */
    fun checkUserAccess(type: AAEDeviceType?, operation: Int, list: WindowActuatorDashBoardListData) {
        if (systemId.isNotEmpty()) {
            viewModelScope.launch(dispatcher) {
                checkSystemPermission(true) {
                    viewStateFlow.update {
                        ViewModelResult.Success.forEvent(ViewState.OpenOperationPanel(type, operation, list))
                    }
                }
            }
        }
    }


    /**
     * Clear the ota event subscriptions.
     */
    fun clearOtaEventListener() {
        // Disposes every OTA event subscription collected so far; later calls to
        // listenForOtaEvents can add new ones.
        disposables.clear()
    }

    /**
     * Exposes the mutable flow typed as read-only, sharing its values with publicViewState.
     */
    val viewState: StateFlow<ViewModelResult<ViewState>>
        get() = viewStateFlow


    /**
     * Loads the whole dashboard for systemId. The id is stored first, even when the call returns
     * early. While any Processing value is current, new loads are dropped. The two processing tags
     * let the UI hide the spinner for silent refreshes, and getActuatorDetail still runs during
     * the silent one.
     */
    fun getWindowActuatorDashboardList(systemId: String, showProcessState: Boolean = true) {
        this.systemId = systemId
        if (viewStateFlow.value is ViewModelResult.Processing) {
            LOG.debug("mViewState is Processing")
            return
        }
        if (showProcessState) {
            viewStateFlow.update {
                ViewModelResult.Processing.Factory.forEvent(operationTag = "get_wa_dashboard_list")
            }
        } else {
            viewStateFlow.update {
                ViewModelResult.Processing.Factory.forEvent(operationTag = "get_wa_dashboard_list_no_show_process")
            }
        }

        // Defaults used when a fetch fails: empty lists, a default hub and no OTA indicator; the
        // coroutine below fills them in.
        var windowActuatorGroups: List<WindowActuatorGroup> = listOf()
        var windowActuatorHub: WindowActuatorHub = WindowActuatorHub()
        var windowActuatorActuators: List<WindowActuatorActuator> = listOf()
        var windowActuatorRemotes: List<WindowActuatorRemote> = listOf()
        var windowActuatorLightsLocks: List<WindowActuatorLockResponse> = listOf()
        var otaUpdateIndicator = false
        var dbActuatorInfoIssue = false
        var dbGroupInfoIssue = false
        var otaStatus: List<OtaStatusDetail> = listOf()

        viewModelScope.launch(dispatcher) {
            // The pending hide event goes out before the access check, and the 200 ms pause gives
            // the UI time to handle it before the next states replace it.
            if (hideModalPending) {
                viewStateFlow.update {
                    ViewModelResult.Success.Factory.forEvent(ViewState.HidePelneTroWindowControlModal)
                }
                hideModalPending = false
                delay(200)
            }
            // Everything below runs only when the user still has access; otherwise
            // checkSystemPermission replaces the Processing state with an access or load failure.
            checkSystemPermission(true) { system ->
                // Concurrent getting the data for the dashboard.
                val jobAccountSetting = async { getAccountSettings(systemId) }
                val jobActuatorList = async { getActuatorList(systemId) }
                val jobHubList = async { getWindowActuatorHubList(systemId) }
                val jobRemoteList = async { getSmartHubRemotes(systemId) }
                val jobLightsLockList = async { getWindowActuatorLiftLock(systemId) }
                val jobGroupList = async { getWindowGroupList(systemId) }

                // Awaiting for all data
                jobAccountSetting.await().let { accountSetting ->
                    if (accountSetting is AuResult.Success) {
                        // The indicator is on only when the setting equals the ON value; any other
                        // value, or a failed fetch, leaves it false.
                        when (accountSetting.value.otaUpdateIndicator) {
                            OtaUpdateIndicatorSetting.ON.value -> {
                                otaUpdateIndicator = true
                            }
                            else -> {
                                otaUpdateIndicator = false
                            }
                        }

                    } else {
                        LOG.error("get account setting error")

                    }
                }

                jobActuatorList.await().let { actuatorList ->
                    windowActuatorActuators = when(actuatorList) {
                        is AuResult.Success -> actuatorList.value
                        else -> {
                            LOG.error("get actuator error")

                            // A failed actuator fetch is recorded in the list data as well as
                            // replaced by an empty list.
                            dbActuatorInfoIssue = true
                            listOf()
                        }
                    }
                }

                jobHubList.await().let { hub ->
                    windowActuatorHub = when(hub) {
                        is AuResult.Success -> {
                            // getWindowActuatorHubList wraps the single hub in a one-element list,
                            // so index 0 is that hub; the default hub is a fallback.
                            hub.value.getOrNull(0) ?: WindowActuatorHub()
                        }
                        else -> {
                            LOG.error("get hub error")

                            otaStatus = listOf()
                            // A failed hub fetch also yields a default hub; the hubId check
                            // further down decides whether that counts as no hub.
                            WindowActuatorHub()
                        }
                    }
                }

                jobRemoteList.await().let { remoteList ->
                    windowActuatorRemotes = when(remoteList) {
                        is AuResult.Success -> remoteList.value
                        else -> {
                            LOG.error("get hub remote error")

                            listOf()
                        }
                    }
                }

                jobLightsLockList.await().let { lightsLockList ->
                    windowActuatorLightsLocks = when(lightsLockList) {
                        is AuResult.Success -> lightsLockList.value
                        else -> {
                            LOG.error("get lights or lock list error")
                            listOf()
                        }
                    }
                }

                jobGroupList.await().let { groups ->
                    when(groups) {
                        is AuResult.Success -> {
                            windowActuatorGroups = groups.value
                        }
                        else -> {
                            windowActuatorGroups = listOf()
                            LOG.error("get actuator group error")

                            // Group failures are flagged the same way as actuator failures.
                            dbGroupInfoIssue = true
                        }
                    }
                }

                // Positional arguments must follow the constructor's parameter order. The OTA
                // detail list passed last is empty on every path shown.
                WindowActuatorDashBoardListData(
                    windowActuatorGroups,
                    windowActuatorHub,
                    windowActuatorActuators,
                    windowActuatorRemotes,
                    windowActuatorLightsLocks,
                    otaUpdateIndicator,
                    dbActuatorInfoIssue,
                    dbGroupInfoIssue,
                    otaStatus).let {
                    // The cache is stored before the hub check, so an opened row can still be
                    // resolved when the dashboard reports no hub.
                    dashboardListData = it
                    // An empty hub id gives WindowNoHubException in place of any dashboard screen.
                    if (it.hubWA.hubId.isEmpty()) {
                        viewStateFlow.update {
                            ViewModelResult.Failure.Factory.forEvent(errorType = WADashboardException.WindowNoHubException)
                        }
                    } else {
                        updateDashboardState(it, system.supportOmniHub())
                    }
                }
            }
        }
    }


    /**
     * Opens or refreshes the control panel of one row. A non-negative index selects a new row and
     * stores its device type; without an index, the previous row and type are fetched again. The
     * call is refused when nothing was ever selected, or while a visible load or another detail
     * fetch is processing.
     */
    fun getActuatorDetail(deviceType:AAEDeviceType? = null,index: Int = -1) {
        if (index < 0 && selectedIndex < 0) {
            LOG.error("should first get window actuators data")
            return
        }
        if (viewStateFlow.value is ViewModelResult.Processing && viewStateFlow.value.tag != "get_wa_dashboard_list_no_show_process") {
            LOG.debug("mViewState is Processing - getActuatorDetail")
            return
        }

        // Only a new selection shows the processing state; a refresh of the open row updates in
        // place.
        if (index >= 0) {
            viewStateFlow.update {
                ViewModelResult.Processing.Factory.forEvent(operationTag = "get_window_actuator_detail")
            }
            this.deviceType = deviceType
            this.selectedIndex = index

        }
        viewModelScope.launch(dispatcher){

            // Every type other than WINDOW_ACTUATOR_WA, null and WINDOW_ACTUATOR included, takes
            // the group path and indexes groupList.
            if(this@WindowActuatorDashboardViewModel.deviceType != AAEDeviceType.WINDOW_ACTUATOR_WA) {
                val data = dashboardListData
                if (data == null) {
                    LOG.error("window group data is null")
                    return@launch
                }
                // selectedIndex must be a valid position in groupList; this lookup runs outside
                // the try below.
                groupId = data.groupList[selectedIndex].groupId

                // Get window actuator group data from cloud service
                val jobGroup =
                    groupRepository.getWindowActuatorSystemGroupById(systemId = systemId, groupId = groupId)
                try {
                    when (jobGroup) {
                        is AuResult.Success -> {
                            /* Parse result data */
                            val group = jobGroup.value
                            // Replacing operations here makes later operateWindowControl indices
                            // refer to this group's rows.
                            operations = group.operations
                            controlState = buildControlState(group)
                            actuatorName = group.groupName ?: ""
                            // State updated - trigger recomposition
                            viewStateFlow.update {
                                ViewModelResult.Success.Factory.forEvent(
                                    ViewState.WindowControlStateData(
                                        controlState
                                    )
                                )
                            }
                        }
                        is AuResult.Failure -> {
                            // A failed group fetch is reported as
                            // WindowControlNoConnectionException, carrying the wrapped message.
                            val exception = ViewModelException(
                                OperationType.EVENT,
                                jobGroup.error,
                                DefaultSupplementalErrorCodeMapper(jobGroup.error),
                                null
                            )
                            LOG.error("get window group data error: ${exception.error}")
                            viewStateFlow.update {
                                ViewModelResult.Failure.Factory.forEvent(
                                    exception.message,
                                    WADashboardException.WindowControlNoConnectionException
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    val exception = ViewModelException(
                        OperationType.EVENT,
                        e,
                        DefaultSupplementalErrorCodeMapper(e),
                        null
                    )
                    LOG.error("get window group data error: ${exception.error}")
                    viewStateFlow.update {
                        ViewModelResult.Failure.Factory.forEvent(
                            exception.message,
                            WADashboardException.WindowControlNoConnectionException
                        )
                    }
                }
            }else{

                val data = dashboardListData
                if (data == null) {
                    LOG.error("window actuators data is null")
                    return@launch
                }
                // selectedIndex must be a valid position in actuatorList; both the id and the name
                // come from the cached dashboard list.
                actuatorId = data.actuatorList[selectedIndex].actuatorId
                actuatorName = data.actuatorList[selectedIndex].actuatorName

                val settings =
                    settingsRepository.getWindowActuatorActuatorSettings(systemId = systemId, actuatorId = actuatorId)
                try {
                    when (settings) {
                        is AuResult.Success -> {
                            /* Parse result data */
                            val actuatorSettings = settings.value
                            // The settings' operations become the list that later operation
                            // indices refer to.
                            operations = actuatorSettings.operations
                            controlState = buildControlState(actuatorSettings)
                            // State updated - trigger recomposition
                            viewStateFlow.update {
                                ViewModelResult.Success.Factory.forEvent(
                                    ViewState.WindowControlStateData(
                                        controlState
                                    )
                                )
                            }
                        }
                        is AuResult.Failure -> {
                            val exception = ViewModelException(
                                OperationType.EVENT,
                                settings.error,
                                DefaultSupplementalErrorCodeMapper(settings.error),
                                null
                            )
                            LOG.error("get actuator detail error: ${exception.error}")
                            // Failures on the actuator path use the same exception type as those
                            // on the group path.
                            viewStateFlow.update {
                                ViewModelResult.Failure.Factory.forEvent(
                                    exception.message,
                                    WADashboardException.WindowControlNoConnectionException
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    val exception = ViewModelException(
                        OperationType.EVENT,
                        e,
                        DefaultSupplementalErrorCodeMapper(e),
                        null
                    )
                    LOG.error("get actuator detail error: ${exception.error}")
                    viewStateFlow.update {
                        ViewModelResult.Failure.Factory.forEvent(
                            exception.message,
                            WADashboardException.WindowControlNoConnectionException
                        )
                    }
                }
            }
        }
    }


    /**
     * True from just before the access check of an operation until its command or confirmation
     * path ends. Each branch of operate and performWindowOperation, and the expired and no-access
     * callbacks, set it back to false.
     */
    private var isOperatingOnDevice: Boolean = false


    /**
     * Routes to settings for whatever was opened last: a group when deviceType is null, an
     * actuator for either actuator type; other types are only logged.
     */
    fun goSettings() {
        when (deviceType) {
            null -> viewStateFlow.update {
                ViewModelResult.Success.forEvent(ViewState.WindowGroupAndGroupIdData(groupId))
            }
            AAEDeviceType.WINDOW_ACTUATOR, AAEDeviceType.WINDOW_ACTUATOR_WA -> viewStateFlow.update {
                ViewModelResult.Success.forEvent(ViewState.WindowActuatorAndDeviceIdData(actuatorId))
            }
            else -> LOG.debug("goSettings no matching type: $deviceType")
        }
    }


    fun hidePelneTroWindowControlModal() {
        // Only records the request; the hide event is emitted at the start of the next
        // getWindowActuatorDashboardList.
        hideModalPending = true
    }



    /**
     * Returns true only when the user held a role in the stored house that the newly fetched house
     * no longer grants: member then no longer member, or owner then no longer owner. The first
     * fetch, a user with neither role before, and a failed fetch all return false. For example,
     * member before and member after gives false; owner before and not owner after gives true.
     * Every successful fetch replaces the stored house.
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
                    house = topLevelRepoResults.value
                    return false
                }
                // Reached only when a member or owner lost that role in the new house.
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
        // Group path after the command was accepted: polls the group. A confirmed status updates
        // and publishes the Default panel; a timed-out poll or a failed poll re-reads the group
        // through checkHubAndUpdateGroup, which publishes the real state or a fallback. The busy
        // flag clears only after polling ends.
        when (val winSystemFetchResult = fetchGroupWithRetry(index)) {
            is AuResult.Success -> {
                isOperatingOnDevice = false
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
                    checkHubAndUpdateGroup { emitControlStateUpdate() }
                }
            }
            is AuResult.Failure -> {
                isOperatingOnDevice = false
                LOG.error("After the operation, window group wait for the operation interface to fail")
                checkHubAndUpdateGroup { emitControlStateChange() }
            }
        }
    }


    fun listenForOtaEvents(systemId: String) {
        // Subscribes only when the system is in the local database. Each call adds another
        // subscription next to earlier ones, and errors are logged by doOnError while the empty
        // error consumer keeps them from being rethrown.
        systemRepository.getSystemFromDb(systemId)?.let { system ->
            disposables.add(
                deviceOnlineHelper.listenForOtaEvents(system)
                    .doOnError { error -> handleOtaEventError(error) }
                    .subscribe({ response ->
                        onOtaEventReceived(systemId, response)
                    }, { })
            )
        }
    }


    // Fetches and updates the hub of this system, mapping a successful result with isHubOnline
    private suspend fun updateWindowActuatorHub(): AuResult<Boolean> {
        // A successful hub fetch becomes its online flag, with a null flag counted as offline; a
        // Failure passes through map unchanged.
        return hubRepository.getWindowActuatorHubAndUpdate(systemId)
            .map { result -> isHubOnline(result.value) }
    }


    override fun onCleared() {
        // Subscriptions are disposed before the base class clears the view model.
        clearOtaEventListener()
        super.onCleared()
    }


    /**
     * Starts an operation chosen by row index. originalIndex is the row shown before, or a
     * sentinel, and is used only to pick the animation. A row with no command gives
     * OperateWindowControlException at once. Otherwise the panel is snapshotted, the optimistic
     * panel is shown, and a coroutine rechecks access before sending the command through operate.
     */
    fun operateWindowControl(originalIndex: Int, index: Int) {
        if (isOperatingOnDevice) {
            LOG.debug("The previous operation is still in progress. isOperatingOnDevice is true")
        }
        // getOrNull turns an out-of-range index into a null target, which getWAOperation turns
        // into a null command.
        val targetState = operations?.getOrNull(index)
        val operation = getWAOperation(targetState, deviceType)

        if (operation == null) {
            LOG.error("operate window control WAOperation is null")
            viewStateFlow.update {
                ViewModelResult.Failure.forEvent("", WADashboardException.OperateWindowControlException)
            }
            return
        }
        // Snapshot of the control state before the operation
        currentControlState = controlState

        // Processing and the optimistic panel are written back to back, and a StateFlow keeps only
        // its latest value, so a slow collector may see only the panel.
        viewStateFlow.update {
            ViewModelResult.Processing.forEvent("operate_window_control")
        }

        // -2 maps back to MIXED; any other index is looked up, and -1 or a missing row gives null
        // and no animation. For operations [OPEN, CLOSE], originalIndex 0 and index 1 give OPEN to
        // CLOSE, which is WA_OPEN_CLOSE.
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
                    updateControlState(originalState, targetState)
                )
            )
        }
        // Set before launching, so the flag is already true while the access check runs.
        isOperatingOnDevice = true
        viewModelScope.launch(dispatcher) {
            // Lost access or a failed check only clears the busy flag; the failure state itself
            // comes from checkSystemPermission.
            checkSystemPermission(
                true,
                expiredAccessAction = { isOperatingOnDevice = false },
                noAccessAction = { isOperatingOnDevice = false },
                hasAccessAction = { operate(operation, index, targetState) }
            )
        }
    }


    /**
     * Fetches the system from the API and gates an action on the current user's access. On success
     * it can first report a lost house role, then runs hasAccessAction with the system or emits
     * NoAccessException with the next-rule text and runs expiredAccessAction. A failed fetch, or
     * any exception thrown here, including one from hasAccessAction, emits LoadWAErrorException
     * and runs noAccessAction. Each failure event is followed by a 200 ms pause before the
     * callback.
     */
    private suspend fun checkSystemPermission(shouldCheckAccessChange: Boolean, expiredAccessAction: (suspend () -> Unit)? = null, noAccessAction: (suspend () -> Unit)? = null, hasAccessAction: (suspend (WindowActuatorSystem) -> Unit)? = null) {
        val result = systemRepository.getSystemFromApiAndUpdate(systemId)
        val operationType = OperationType.EVENT
        val errorMapper = DefaultSupplementalErrorCodeMapper

        try {
            when (result) {
                is AuResult.Success -> {
                    val system = result.value
                    if (shouldCheckAccessChange) {
                        // refreshHouseInfo only compares against a house seen earlier, so the
                        // first check for a view model never reports a change.
                        if (refreshHouseInfo(system)) {
                            LOG.debug("window system access changed!")

                            viewStateFlow.update {
                                ViewModelResult.Success.forEvent(ViewState.AccessChanged)
                            }
                            // wait for ui update showing success event
                            delay(200)
                        }
                    }

                    // Access is judged on the freshly fetched system, not the cached copy used by
                    // updateDashboardState.
                    if (system.hasAccess(User.currentUser())) {
                        LOG.info("checkSystemPermission user has access")

                        hasAccessAction?.invoke(system)
                    } else {
                        LOG.error("checkSystemPermission - permission expired")

                        viewStateFlow.update {
                            // The failure carries the user's next access window as text, which is
                            // empty when there is no rule.
                            ViewModelResult.Failure.forEvent("", WADashboardException.NoAccessException(getNextRuleText(system)))
                        }
                        // wait for ui update showing failure event
                        delay(200)

                        expiredAccessAction?.invoke()
                    }
                    ViewModelResult.Success(operationType, Unit, null)
                }
                is AuResult.Failure -> {
                    val exception = ViewModelException(
                        operationType,
                        result.error,
                        errorMapper(result.error).toInt(),
                        null
                    )

                    LOG.error("checkSystemPermission error: ${exception.error}")

                    viewStateFlow.update {
                        ViewModelResult.Failure.forEvent(exception.error.message, WADashboardException.LoadWAErrorException)
                    }

                    // wait for ui update showing failure event
                    delay(200)

                    // The no-access callback doubles as the cleanup for load errors, so
                    // operateWindowControl clears its busy flag on both.
                    noAccessAction?.invoke()
                    ViewModelResult.Failure(exception)
                }
            }
        } catch (e: Exception) {
            val msg = ViewModelException(operationType, e, errorMapper(e).toInt(), null)

            LOG.error("checkSystemPermission error: ${msg.error}")

            viewStateFlow.update {
                ViewModelResult.Failure.forEvent(msg.error.message, WADashboardException.LoadWAErrorException)
            }

            // wait for ui update showing failure event
            delay(200)

            noAccessAction?.invoke()
            ViewModelResult.Failure(msg)
        }
    }


    fun reset() {
        // Puts Initialization back as an event, which also lets a later
        // getWindowActuatorDashboardList pass its processing guard.
        viewStateFlow.update { ViewModelResult.Success.forEvent(ViewState.Initialization) }
    }


    /**
     * Keeps every device whose update cannot be shown as fully successful. With multiple above 1,
     * chips must number exactly multiple and all report SUCCESS; otherwise chips must number
     * exactly one and report SUCCESS. For example multiple 2 with [SUCCESS, FAILED] is kept,
     * multiple 2 with [SUCCESS] is kept, and multiple null with [SUCCESS] is dropped. The list is
     * always returned, never null.
     */
    private fun filterUnsuccessfulDetails(otaStatus: OtaStatus): List<OtaStatusDetail>? {
        val newList = mutableListOf<OtaStatusDetail>()
        otaStatus.devicesOTAStatus.forEach { detail ->
            // Case where we have multiple chips
            if (detail.multiple != null && detail.multiple!! > 1) {
                if (detail.chips != null && detail.chips!!.size == detail.multiple) {
                    if (!detail.chips!!.all { it.status == OtaComponentStatus.SUCCESS }) {
                        newList.add(detail)
                    }
                } else {
                    newList.add(detail)
                }
            } else {
                // We are in the single chip case
                if (detail.chips != null && detail.chips!!.size == 1) {
                    if (!detail.chips!!.all { it.status == OtaComponentStatus.SUCCESS }) {
                        newList.add(detail)
                    }
                } else {
                    newList.add(detail)
                }
            }
        }
        return newList
    }


    /**
     * Builds the string for the next rule
     */
    private fun getNextRuleText(windowActuatorSystem: WindowActuatorSystem?): String {
        // Formats the user's next access window from the system's next rule for the current user.
        // The text stays empty without a system, user or rule, or for rule types other than
        // RECURRING and TEMPORARY.
        var nextRuleText = ""
        val rule = windowActuatorSystem?.let { system ->
            User.currentUser()?.let { system.getNextRuleForUser(it) }
        }

        // Without a rule the text stays empty
        if (rule != null) {
            // The formatter gets a flag that is true when the device's default zone differs from
            // the system's timezone; the times themselves are formatted in the system's timezone.
            val isForeign =
                DateTimeZone.getDefault() != windowActuatorSystem?.timezone
            when (rule.type) {
                Rule.Type.RECURRING -> {
                    // A recurring rule ends with a time only, since its end falls on the same day
                    // pattern.
                    nextRuleText = getApplication<Application>().resources.getString(
                        R.string.win_act_dashboard_next_access,
                        dateFormat.getShortDateShortTime(
                            rule.accessDate,
                            windowActuatorSystem?.timezone,
                            isForeign
                        ),
                        dateFormat.getShortTime(
                            rule.endTime,
                            windowActuatorSystem?.timezone,
                            isForeign
                        ),
                    )
                }
                Rule.Type.TEMPORARY -> {
                    // A temporary rule shows full date and time at both ends.
                    nextRuleText = getApplication<Application>().resources.getString(
                        R.string.win_act_dashboard_next_access,
                        dateFormat.getShortDateShortTime(
                            rule.accessDate,
                            windowActuatorSystem?.timezone,
                            isForeign
                        ),
                        dateFormat.getShortDateShortTime(
                            rule.endTime,
                            windowActuatorSystem?.timezone,
                            isForeign
                        ),
                    )
                }
                else -> {}
            }
        }

        return nextRuleText
    }


    /**
     * Returns the transition animation from one window actuator status to another
     */
    private fun getTransitionAnimation(
        originalState: WindowActuatorStatusType?,
        targetState: WindowActuatorStatusType?
    ): LottieAnimation? {
        // Only the four settled operations, and MIXED as an origin, have transitions; the same
        // state on both sides, null, or any other status gives null. For example HALF to VENT
        // gives WA_HALF_VENT, while HALF to HALF gives null.
        return when (originalState) {
            WindowActuatorStatusType.OPEN -> {
                when (targetState) {
                    WindowActuatorStatusType.CLOSE -> LottieAnimation.WA_OPEN_CLOSE
                    WindowActuatorStatusType.VENT -> LottieAnimation.WA_OPEN_VENT
                    WindowActuatorStatusType.HALF -> LottieAnimation.WA_OPEN_HALF
                    else -> null
                }
            }
            WindowActuatorStatusType.CLOSE -> {
                when (targetState) {
                    WindowActuatorStatusType.OPEN -> LottieAnimation.WA_CLOSE_OPEN
                    WindowActuatorStatusType.VENT -> LottieAnimation.WA_CLOSE_VENT
                    WindowActuatorStatusType.HALF -> LottieAnimation.WA_CLOSE_HALF
                    else -> null
                }
            }
            WindowActuatorStatusType.VENT -> {
                when (targetState) {
                    WindowActuatorStatusType.OPEN -> LottieAnimation.WA_VENT_OPEN
                    WindowActuatorStatusType.CLOSE -> LottieAnimation.WA_VENT_CLOSE
                    WindowActuatorStatusType.HALF -> LottieAnimation.WA_VENT_HALF
                    else -> null
                }
            }
            WindowActuatorStatusType.HALF -> {
                when (targetState) {
                    WindowActuatorStatusType.OPEN -> LottieAnimation.WA_HALF_OPEN
                    WindowActuatorStatusType.CLOSE -> LottieAnimation.WA_HALF_CLOSE
                    WindowActuatorStatusType.VENT -> LottieAnimation.WA_HALF_VENT
                    else -> null
                }
            }
            WindowActuatorStatusType.MIXED -> {
                when (targetState) {
                    WindowActuatorStatusType.OPEN -> LottieAnimation.WA_MIX_OPEN
                    WindowActuatorStatusType.CLOSE -> LottieAnimation.WA_MIX_CLOSE
                    WindowActuatorStatusType.VENT -> LottieAnimation.WA_MIX_VENT
                    WindowActuatorStatusType.HALF -> LottieAnimation.WA_MIX_HALF
                    else -> null
                }
            }
            else -> null
        }
    }


    /**
     * Group counterpart of the settings overload. An offline group, or a null status, gets
     * NoConnection with the group disconnection texts. OPEN, CLOSE, HALF, VENT and MIXED get
     * Default; ERROR gets the red Information panel; any other status gets the gray one.
     */
    private fun buildControlState(windowActuatorGroup: WindowActuatorGroup): WindowControlState {
        if (!windowActuatorGroup.isOnline) {
            return WindowControlState.NoConnection(
                Icons.WIFI_SLASH,
                getApplication<Application>().resources.getString(R.string.win_act_dashboard_disconnected_header),
                getApplication<Application>().resources.getString(R.string.win_act_dashboard_connection_disconnected)
            )
        }

        return when (windowActuatorGroup.actuatorStatus) {
            WindowActuatorStatusType.OPEN,
            WindowActuatorStatusType.CLOSE,
            WindowActuatorStatusType.HALF,
            WindowActuatorStatusType.VENT,
            WindowActuatorStatusType.MIXED -> {
                // MIXED has no single label, so its header names only the group.
                val header = if (windowActuatorGroup.actuatorStatus == WindowActuatorStatusType.MIXED) {
                    getApplication<Application>().resources.getString(
                        R.string.win_act_dashboard_state_mixed,
                        windowActuatorGroup.groupName
                    )
                } else {
                    getApplication<Application>().resources.getString(
                        R.string.win_act_dashboard_state,
                        windowActuatorGroup.groupName,
                        getOperationLabel(windowActuatorGroup.actuatorStatus)
                    )
                }
                // The selected row follows the settings overload: OPEN in [OPEN, CLOSE] selects 0,
                // and MIXED, which has no row, selects -2 through getSpecialPosition.
                WindowControlState.Default(
                    getStatusIconLarge(windowActuatorGroup.actuatorStatus),
                    false,
                    null,
                    header,
                    indexOfOperation(windowActuatorGroup.operations, windowActuatorGroup.actuatorStatus, getSpecialPosition(windowActuatorGroup.actuatorStatus).index),
                    windowActuatorGroup.operations?.map {
                        WindowControlItem(getOperationLabel(it), getStatusIcon(it))
                    } ?: listOf()
                )
            }
            // ERROR reuses the texts and red accent of an actuator's BLOCKED state.
            WindowActuatorStatusType.ERROR -> {
                WindowControlState.Information(
                    getStatusIcon(windowActuatorGroup.actuatorStatus),
                    infoDelayB,
                    getApplication<Application>().resources.getString(2132087940),
                    getApplication<Application>().resources.getString(2132087941),
                    WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION.index,
                    windowActuatorGroup.operations?.map {
                        WindowControlItem(getOperationLabel(it), getStatusIcon(it))
                    } ?: listOf()
                )
            }
            null -> {
                WindowControlState.NoConnection(
                    Icons.WIFI_SLASH,
                    getApplication<Application>().resources.getString(R.string.win_act_dashboard_disconnected_header),
                    getApplication<Application>().resources.getString(R.string.win_act_dashboard_connection_disconnected)
                )
            }
            else -> {
                WindowControlState.Information(
                    getStatusIcon(windowActuatorGroup.actuatorStatus),
                    grayColor,
                    getApplication<Application>().resources.getString(2132087953),
                    getApplication<Application>().resources.getString(2132087954),
                    WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION.index,
                    windowActuatorGroup.operations?.map {
                        WindowControlItem(getOperationLabel(it), getStatusIcon(it))
                    } ?: listOf()
                )
            }
        }
    }

    /**
     * getOrNull makes an out-of-range index compare against null, so it matches only a group whose
     * status is null.
     */
    private fun isStatusAtIndex(targetIndex: Int, group: WindowActuatorGroup): Boolean =
        group.actuatorStatus == operations?.getOrNull(targetIndex)

    private fun isHubOnline(hub: WindowActuatorHub): Boolean = hub.isOnline == true

    private suspend fun getAccountSettings(systemId: String) = systemRepository.getAccountSettings(systemId)

    private suspend fun getActuatorList(systemId: String) = actuatorRepository.getWindowActuatorAndUpdate(systemId)

    /**
     * The single fetched hub is wrapped in a one-element list; a Failure passes through unchanged.
     */
    private suspend fun getWindowActuatorHubList(systemId: String) =
        hubRepository.getWindowActuatorHubAndUpdate(systemId).map { listOf(it.value) }

    private suspend fun getSmartHubRemotes(systemId: String) = remoteRepository.getWindowActuatorRemoteAndUpdate(systemId)

    private suspend fun getWindowActuatorLiftLock(systemId: String) = systemRepository.getConnectedLocks(systemId)

    private suspend fun getWindowGroupList(systemId: String) = groupRepository.getWindowActuatorSystemGroups(systemId)

    /** Sends the operation to the selected group or actuator, then waits until it reports the target state. */
    private suspend fun operate(operation: WAOperation, index: Int, targetState: WindowActuatorStatusType?) {
        // A null deviceType addresses the group, and any other type the actuator; the command is
        // always sent for a single device.
        val deviceId = if (deviceType == null) groupId else actuatorId
        when (val result = systemRepository.operateWADevices(systemId, operation, listOf(deviceId))) {
            is AuResult.Success -> when {
                // With no target there is nothing to confirm, so the busy flag is cleared at once.
                targetState == null -> isOperatingOnDevice = false
                // Groups are confirmed by polling and keep the busy flag until it ends; actuators
                // clear it first and are confirmed by one result check.
                deviceType == null -> performWindowOperation(index, targetState)
                else -> {
                    isOperatingOnDevice = false
                    performOperation(index, targetState)
                }
            }
            is AuResult.Failure -> {
                // A rejected command ends the operation with OperateWindowControlException; the
                // optimistic panel is not rolled back here.
                isOperatingOnDevice = false
                LOG.error("operate window control error: ${result.error}")
                viewStateFlow.update {
                    ViewModelResult.Failure.forEvent("", WADashboardException.OperateWindowControlException)
                }
            }
        }
    }

    private fun handleOtaEventError(error: Throwable) {
        // Errors are only logged; the UI is not told.
        LOG.error("window actuator OTA event error: $error")
    }

    /** An OTA status change fetches the system's OTA status again and reports success or the devices that failed. */
    private fun onOtaEventReceived(systemId: String, event: JsonObject) {
        LOG.debug("window actuator OTA event: $event")
        // Each event starts its own fetch on the dispatcher, so events that arrive close together
        // can fetch in parallel.
        viewModelScope.launch(dispatcher) {
            when (val result = fetchOtaStatusWithRetry(systemId)) {
                is AuResult.Success -> {
                    // The fetched status is kept in the field, and the devices left after
                    // filtering decide between the success state and the failure state.
                    otaStatus = result.value
                    val failedList = filterUnsuccessfulDetails(result.value).orEmpty()
                    viewStateFlow.update {
                        if (failedList.isEmpty()) {
                            ViewModelResult.Success.forEvent(ViewState.OtaSuccessState)
                        } else {
                            ViewModelResult.Success.forEvent(ViewState.OtaFailureState(failedList))
                        }
                    }
                }
                is AuResult.Failure -> LOG.error("get window actuator OTA status error: ${result.error}")
            }
        }
    }
}
