package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.House
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.repository.WindowActuatorActuatorRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.pelnetro.design.composables.card.WindowControlItem
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.gray500
import com.pelnetro.design.theme.red500
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Builds the window control card for one actuator from its settings and exposes it to the UI
 * through publicViewState.
 */
@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    private val windowActuatorSystemRepository: WindowActuatorSystemRepository,
    private val windowActuatorGroupRepository: WindowActuatorGroupRepository,
    private val windowActuatorHubRepository: WindowActuatorHubRepository,
    private val windowActuatorActuatorRepository: WindowActuatorActuatorRepository,
    private val windowActuatorRemoteRepository: WindowActuatorRemoteRepository,
    private val windowActuatorSettingsRepository: WindowActuatorSettingsRepository,
    private val otaRepository: WindowActuatorOtaRepository,
    private val houseRepository: HouseRepository,
    private val lockRepository: LockRepository,
    private val brabeFenDateFormat: BrabeFenDateFormat
) : AndroidViewModel(application) {

    companion object {
        /**
         * Logger named by the simple class name, not the fully qualified one.
         */
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.simpleName)
    }

    /**
     * Both values are negative, so they never collide with a real item index of 0 or above.
     * DEFAULT_POSITION (-1) also equals what indexOfFirst returns when nothing matches.
     */
    enum class WaSpecialPosition(val index: Int) {
        WINDOW_CONTROL_STATE_DEFAULT_POSITION(-1),
        WINDOW_CONTROL_STATE_MIXED_POSITION(-2);
    }

    private val disposables = CompositeDisposable()

    /**
     * Initialization is only the seed value; every later emission is WindowControlStateData.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        class WindowControlStateData(val state: WindowControlState) : ViewState()
    }

    private var otaStatus: OtaStatus? = null
    private var house: House? = null
    private var hideModalPending = false

    private var dashboardListData: WindowActuatorDashBoardListData? = null
    /**
     * -1 matches WINDOW_CONTROL_STATE_DEFAULT_POSITION, meaning nothing is selected.
     */
    private var selectedIndex: Int = -1
    private var currentControlState: WindowControlState? = null
    private var hasLoaded = false

    private var controlState: WindowControlState =
        WindowControlState.Initialization

    private val grayColor = gray500
    private val infoDelayB = red500

    // This property is for ViewModel -> Ui communication
    private val viewStateFlow: MutableStateFlow<ViewModelResult<ViewState>> =
        MutableStateFlow(ViewModelResult.Success.forInitialization(ViewState.Initialization))
    val publicViewState: StateFlow<ViewModelResult<ViewState>> = viewStateFlow.asStateFlow()

    protected val deviceOnlineHelper = deviceOnlineHelperFactory.create()

    var systemId = ""
    var actuatorId = ""
    var groupId = ""
    var actuatorName = ""
    var deviceType: AAEDeviceType? = AAEDeviceType.WINDOW_ACTUATOR_WA
    var operations: List<WindowActuatorStatusType>? = listOf()

    //
    // region privateFunction
    //

    private fun emitControlStateEvent() {
        // The lambda ignores the previous value, so this replaces the state outright with whatever
        // controlState holds at call time. The three functions below do exactly the same.
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }
    private fun emitControlStateChange() {
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }
    private fun emitControlStateUpdate() {
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }
    private fun emitControlStateRefresh() {
        viewStateFlow.update {
            ViewModelResult.Success.forEvent(ViewState.WindowControlStateData(controlState))
        }
    }

    /**
     * Offline wins over any currentState. Online actuators get a selectable Default card only for
     * CLOSED, ONE_THIRD, TWO_THIRDS and FLAT. UNKNOWN and BLOCKED get an Information card with
     * nothing selected. Every other status, including a null currentState, gets the same card as
     * offline.
     */
    private fun buildControlState(actuatorSettings: WindowActuatorActuatorSettings): WindowControlState =
        if (actuatorSettings.isOnline) {
            when (actuatorSettings.currentState) {
                WindowActuatorStatusType.CLOSED, WindowActuatorStatusType.ONE_THIRD,
                WindowActuatorStatusType.TWO_THIRDS, WindowActuatorStatusType.FLAT -> {
                    val icon = getStatusIconLarge(actuatorSettings.currentState)
                    // The format string takes two arguments, in this order: the actuator name,
                    // then the label of the current state.
                    val text = getApplication<Application>().resources.getString(
                        2132087955,
                        actuatorSettings.actuatorName,
                        getOperationLabel(actuatorSettings.currentState)
                    )
                    // Items keep the order of operations, so the index computed below points into
                    // this same list. A null operations list gives an empty list rather than
                    // failing.
                    val labels = actuatorSettings.operations?.map { operation ->
                        WindowControlItem(getOperationLabel(operation), getStatusIcon(operation))
                    } ?: listOf()
                    val index = indexOfOperation(
                        actuatorSettings.operations, actuatorSettings.currentState,
                        getSpecialPosition(actuatorSettings.currentState).index
                    )
                    // The large icon and selected index both come from currentState, so changing
                    // which states reach this branch also changes what gets highlighted.
                    WindowControlState.Default(icon, title = text, selectedIndex = index, items = labels)
                }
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
                WindowActuatorStatusType.BLOCKED -> {
                    val icon = getStatusIcon(actuatorSettings.currentState)
                    val text = getApplication<Application>().resources.getString(2132087940)
                    val info = getApplication<Application>().resources.getString(2132087941)
                    val labels = actuatorSettings.operations?.map { operation ->
                        WindowControlItem(getOperationLabel(operation), getStatusIcon(operation))
                    } ?: listOf()
                    // Same layout as UNKNOWN, but with the red accent instead of gray.
                    WindowControlState.Information(icon, infoDelayB, text, info, WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION.index, labels)
                }
                else -> {
                    // any other status is shown like an offline actuator
                    WindowControlState.NoConnection(Icons.WIFI_SLASH, getApplication<Application>().resources.getString(2132087936), getApplication<Application>().resources.getString(2132087927))
                }
            }
        } else {
            // Keep these two strings in step with the fallback branch above, since both cases must
            // look identical to the user.
            WindowControlState.NoConnection(Icons.WIFI_SLASH, getApplication<Application>().resources.getString(2132087936), getApplication<Application>().resources.getString(2132087927))
        }

    /**
     * A null operations list yields defaultIndex, but a non-null list without a match yields -1
     * from indexOfFirst, never defaultIndex. So FLAT missing from [CLOSED, ONE_THIRD] gives -1,
     * not -2.
     */
    private fun indexOfOperation(operations: List<WindowActuatorStatusType>?, operation: WindowActuatorStatusType?, defaultIndex: Int) = operations?.indexOfFirst { it == operation } ?: defaultIndex

    /**
     * Moving states show their target: CLOSING shows the closed icon, OPENING the open one.
     * STOPPED_MIDPOINT reuses the 50% icon.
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
     * Only CLOSED and CLOSING use the closed large icon. Every other value, including null, shows
     * the open one.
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
     * OPEN_25, HALF, OPEN_75, CLOSING, OPENING and null have no label of their own. They fall
     * through to the UNKNOWN text.
     */
    private fun getOperationLabel(operation: WindowActuatorStatusType?): String =
        when (operation) {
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
     * Only FLAT and BLOCKED map to the mixed position. In buildControlState only FLAT reaches this
     * call, because BLOCKED has its own branch and always uses the default position.
     */
    private fun getSpecialPosition(state: WindowActuatorStatusType?) =
        when (state) {
            WindowActuatorStatusType.FLAT -> WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION
            WindowActuatorStatusType.BLOCKED -> WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION
            WindowActuatorStatusType.CLOSING -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            WindowActuatorStatusType.OPENING -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            WindowActuatorStatusType.STOPPED_MIDPOINT -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            WindowActuatorStatusType.UNKNOWN -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
            else -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
        }

    //
    // endregion private
    //
}
