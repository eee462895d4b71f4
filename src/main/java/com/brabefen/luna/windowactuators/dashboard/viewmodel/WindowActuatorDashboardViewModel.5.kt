package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorLockResponse
import com.brabefen.luna.windowactuators.model.dashboard.WADashboardException
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.pelnetro.design.composables.card.WindowControlState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class WindowActuatorDashboardViewModel
@Inject constructor(
    application: Application,
    private val dispatcher: CoroutineDispatcher,
    private val groupRepository: WindowActuatorGroupRepository,
    private val settingsRepository: WindowActuatorSettingsRepository
) : AndroidViewModel(application) {

    private lateinit var systemId: String
    private lateinit var actuatorId: String
    private lateinit var groupId: String
    // Reading this before the first successful detail fetch throws
    // UninitializedPropertyAccessException.
    lateinit var actuatorName :String
    private var deviceType: AAEDeviceType? = null

    private var hasLoaded: Boolean = false
    // Set when the window control modal has to be hidden before the next dashboard refresh
    private var hideModalPending: Boolean = false
    private var operations: List<WindowActuatorStatusType>? = null
    // Set only after a successful group or actuator fetch.
    private lateinit var controlState: WindowControlState
    // Starts as Processing with the dashboard tag until the first update.
    private val viewStateFlow: MutableStateFlow<ViewModelResult<ViewState>> = MutableStateFlow(
        ViewModelResult.Processing.Factory.forEvent(operationTag = "get_wa_dashboard_list")
    )
    // Exposed read-only so only this class changes the state.
    val viewState: StateFlow<ViewModelResult<ViewState>>
        get() = viewStateFlow

    fun getWindowActuatorDashboardList(systemId: String, showProcessState: Boolean = true) {
        // systemId is stored before the Processing check, so even a call that is dropped below
        // changes the system used by later detail fetches.
        this.systemId = systemId
        if (viewStateFlow.value is ViewModelResult.Processing) {
            LOG.debug("mViewState is Processing")
            return
        }
        // The tag chosen here decides whether getActuatorDetail may run during this load; only the
        // no_show_process tag lets it through.
        if (showProcessState) {
            viewStateFlow.update {
                ViewModelResult.Processing.Factory.forEvent(operationTag = "get_wa_dashboard_list")
            }
        } else {
            viewStateFlow.update {
                ViewModelResult.Processing.Factory.forEvent(operationTag = "get_wa_dashboard_list_no_show_process")
            }
        }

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
            // The hide state is emitted first, then the coroutine waits 200 ms, so collectors can
            // see it before later updates replace it in the StateFlow.
            if (hideModalPending) {
                viewStateFlow.update {
                    ViewModelResult.Success.Factory.forEvent(ViewState.HidePelneTroWindowControlModal)
                }
                hideModalPending = false
                delay(200)
            }
            checkSystemPermission(true) {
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
                        // The indicator is on only when the setting equals ON.value; any other
                        // value, or a failed account request, leaves it off.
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

                            // Only actuator and group failures are recorded as flags in the list
                            // data; hub, remote, lock and account failures are just logged.
                            dbActuatorInfoIssue = true
                            listOf()
                        }
                    }
                }

                jobHubList.await().let { hub ->
                    windowActuatorHub = when(hub) {
                        is AuResult.Success -> {
                            // Only the first hub is used. An empty list gives a default hub, the
                            // same as a failed request.
                            hub.value.getOrNull(0) ?: WindowActuatorHub()
                        }
                        else -> {
                            LOG.error("get hub error")

                            otaStatus = listOf()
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

                            dbGroupInfoIssue = true
                        }
                    }
                }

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
                    // The data is stored before the hub check, so getActuatorDetail can index it
                    // even when the no-hub failure is shown.
                    dashboardListData = it
                    // A hub without an id is reported as the no-hub failure instead of showing the
                    // resident dashboard.
                    if (it.hubWA.hubId == null) {
                        viewStateFlow.update {
                            ViewModelResult.Failure.Factory.forEvent(errorType = WADashboardException.WindowNoHubException)
                        }
                    } else {
                        viewStateFlow.update {
                            ViewModelResult.Success.Factory.forEvent(WAResidentDashBoard)
                        }
                    }
                }
            }
        }
    }

    // An index of -1 re-fetches the last selection and reuses the stored deviceType and
    // selectedIndex; the deviceType argument is ignored in that case.
    fun getActuatorDetail(deviceType:AAEDeviceType? ,index: Int = -1) {
        if (index < 0 && selectedIndex < 0) {
            LOG.error("should first get window actuators data")
            return
        }
        // A dashboard refresh started with showProcessState false does not block this call, so a
        // control can still be opened while the list reloads silently. Any other Processing state,
        // including a detail fetch already running, drops the call.
        if (viewStateFlow.value is ViewModelResult.Processing && viewStateFlow.value.tag != "get_wa_dashboard_list_no_show_process") {
            LOG.debug("mViewState is Processing - getActuatorDetail")
            return
        }

        // Only a new selection shows a Processing state; a re-fetch with index -1 updates
        // silently.
        if (index >= 0) {
            viewStateFlow.update {
                ViewModelResult.Processing.Factory.forEvent(operationTag = "get_window_actuator_detail")
            }
            this.deviceType = deviceType
            this.selectedIndex = index

        }
        viewModelScope.launch(dispatcher){

            // Every device type except WINDOW_ACTUATOR_WA, including null, is treated as a group.
            if(this@WindowActuatorDashboardViewModel.deviceType != AAEDeviceType.WINDOW_ACTUATOR_WA) {
                val data = dashboardListData
                if (data == null) {
                    LOG.error("window group data is null")
                    return@launch
                }
                // selectedIndex must be a valid position in groupList; it is the same index the
                // caller used for the dashboard list.
                groupId = data.groupList[selectedIndex].groupId

                // Get window actuator group data from cloud service
                val jobGroup =
                    groupRepository.getWindowActuatorSystemGroupById(systemId = systemId, groupId = groupId)
                // The repository call above runs outside this try, so the catch covers building
                // the control state and publishing it.
                try {
                    when (jobGroup) {
                        is AuResult.Success -> {
                            /* Parse result data */
                            val group = jobGroup.value
                            operations = group.operations
                            controlState = buildControlState(group)
                            // A group without a name gets an empty name so actuatorName is always
                            // set after a successful group fetch.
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
                            // Both a failed result and a thrown exception end in the same
                            // no-connection failure, so the screen cannot tell them apart.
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
                // For a single actuator the name comes from the dashboard list, not from the
                // settings response.
                actuatorId = data.actuatorList[selectedIndex].actuatorId
                actuatorName = data.actuatorList[selectedIndex].actuatorName

                val settings =
                    settingsRepository.getWindowActuatorActuatorSettings(systemId = systemId, actuatorId = actuatorId)
                try {
                    when (settings) {
                        is AuResult.Success -> {
                            /* Parse result data */
                            val actuatorSettings = settings.value
                            // operations and controlState keep the values from the last successful
                            // fetch; a failure leaves them unchanged.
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
    // Starts at 0, so a first call with index -1 targets the first item once the dashboard data
    // exists.
    private var selectedIndex: Int = 0
    // Stays null until a dashboard load finishes; detail fetches stop early while it is null.
    private var dashboardListData: WindowActuatorDashBoardListData? = null

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.java)
    }
}
