package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.pelnetro.design.composables.card.WindowControlState
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    private val systemRepository: WindowActuatorSystemRepository,
    private val groupRepository: WindowActuatorGroupRepository,
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val deviceOnlineHelper: DeviceOnlineHelper
) : AndroidViewModel(application) {

    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * These must be assigned before the hub checks or the dashboard update run; reading one while
     * unset throws UninitializedPropertyAccessException.
     */
    lateinit var systemId: String
    lateinit var actuatorId: String
    lateinit var groupId: String
    lateinit var actuatorName: String
    var currentControlState: WindowControlState? = null
    var operations: List<WindowActuatorStatusType>? = null
    var otaStatus: OtaStatus? = null
    private val grayColor: Long
    private lateinit var controlState: WindowControlState
    var house: House? = null

    /**
     * Starts as loading. Each update replaces the whole value, so a collector sees only the latest
     * screen.
     */
    private val viewStateFlow = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.loading())

    var hideModalPending = false

    private val disposables = CompositeDisposable()
    var hasLoaded = false
    enum class EmptyScreenType {
        ONLY_SUPPORT_WINDOW_ACTUATOR,
        NO_DEVICE_CONNECTED,
        ONLY_LOCK_CONNECTED
    }
    /**
     * Device type WINDOW_ACTUATOR_WA gives the single-actuator operation and a null device type
     * gives the group operation. Any other device type, or any status type besides OPEN, CLOSE,
     * HALF and VENT, gives null.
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
     * The order of branches matters: an offline hub shows the offline screen even when the list is
     * empty, and the empty screen is chosen only while the hub is online.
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
                // Without Omni support the window-actuator-only screen is shown even when a lock
                // is present; the lock check applies only when supportOmni is true.
                val emptyScreenType = if (supportOmni.not()) {
                    EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR
                } else if (list.hasLock()) {
                    EmptyScreenType.ONLY_LOCK_CONNECTED
                } else {
                    EmptyScreenType.NO_DEVICE_CONNECTED
                }
                viewStateFlow.update {
                    // isOwner falls back to false when the system is not found in the database or
                    // hasOwner yields null.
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
                // Names are filled only when exactly one device is offline or obstructed; with
                // zero or several they stay empty and the screen relies on the amount flag.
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
                // Same encoding as above: true for several, false for exactly one, null for none.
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

                viewStateFlow.update {
                    ViewModelResult.Success.forEvent(
                        ViewState.DashBoardListAndOfflineAndObstructedData(
                            isOwner = systemRepository.getSystemFromDb(systemId)?.hasOwner(User.currentUser())
                                ?: false,
                            list = list,
                            offlineDevicesAmount = offlineDevicesAmountType,
                            obstructedDevicesAmount = obstructedDeviceAmountType,
                            offlineDeviceName = offlineDeviceName,
                            obstructedDeviceName = obstructedDeviceName,
                            hasOtaUpdate = list.hasOtaUpdate,
                            hasOtaSuccess = list.hasOtaSuccess,
                            hasOtaFailure = list.hasOtaFailure,
                            failList = list.getFailedList()
                        )
                    )
                }
            }
        }
    }

    /**
     * The hub is checked before the group is fetched. If the hub check fails or reports false, the
     * group request is never made and the no-connection path runs.
     */
    private suspend fun checkHubAndUpdateGroup(updateState: () -> Unit) {
        when (val result = updateWindowActuatorHub()) {
            is AuResult.Success -> {
                if (result.value.not()) {
                    showNoConnection(updateState)
                    return
                }
                val statusResult = groupRepository.getWindowActuatorSystemGroupById(systemId, groupId)
                val operationType = OperationType.EVENT
                try {
                    when (statusResult) {
                        is AuResult.Success -> {
                            statusResult.value.run {
                                if (isOnline().not()) {
                                    showNoConnection(updateState)
                                    // Because run is inline, this return leaves
                                    // checkHubAndUpdateGroup itself, so updateState is only handed
                                    // to showNoConnection on this path.
                                    return
                                }
                                // The qualifier makes the left side the view model's own field,
                                // since inside run an unqualified name is looked up on the
                                // receiver first.
                                this@WindowActuatorDashboardViewModel.operations = operations
                                controlState = buildGroupControlState(this)
                                updateState.invoke()
                            }
                        }
                        is AuResult.Failure -> {
                            val exception = ViewModelException(
                                operationType,
                                statusResult.error,
                                DefaultSupplementalErrorCodeMapper(statusResult.error)
                            )
                            LOG.error("obtainCurrentGroupStatusAndUpdate error: ${exception.error}")
                            // fall back to the last known control state
                            currentControlState?.let { controlState = it }
                            updateState.invoke()
                        }
                    }
                } catch (e: Exception) {
                    val exception = ViewModelException(operationType, e, DefaultSupplementalErrorCodeMapper(e))
                    LOG.error("obtainCurrentGroupStatusAndUpdate error: ${exception.error}")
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
     * Same flow as checkHubAndUpdateGroup, but for the single actuator in actuatorId, whose state
     * comes from buildControlState.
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
                                if (isOnline().not()) {
                                    showNoConnection(updateState)
                                    return
                                }
                                // The qualifier makes the left side the view model's own field,
                                // since inside run an unqualified name is looked up on the
                                // receiver first.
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

    private fun updateControlState(
        originalState: WindowActuatorStatusType?,
        targetState: WindowActuatorStatusType?
    ): WindowControlState {
        // A transition animation wins. When one exists it is applied only if the current state is
        // Default, and an Information state is then left unchanged.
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
                statusText = state,
                list = (controlState as? WindowControlState.Information)?.list ?: emptyList()
            )
        }
        // controlState is lateinit, so calling this before any check has set it throws
        // UninitializedPropertyAccessException.
        return controlState
    }

    /**
     * isOwner is carried by every screen state; each subclass adds only what its screen needs.
     */
    abstract class ViewState(
        val isOwner: Boolean
    ) {
        class DashBoardOffline(isOwner: Boolean) : ViewState(isOwner)
        class DashBoardEmpty(
            isOwner: Boolean,
            val hasOtaUpdate: Boolean,
            val emptyScreenType: EmptyScreenType
        ) : ViewState(isOwner)

        class DashBoardListAndOfflineAndObstructedData(
            isOwner: Boolean,
            val list: WindowActuatorDashBoardListData,
            val offlineDevicesAmount: Boolean?,
            val obstructedDevicesAmount: Boolean?,
            val offlineDeviceName: String,
            val obstructedDeviceName: String,
            val hasOtaUpdate: Boolean,
            val hasOtaSuccess: Boolean,
            val hasOtaFailure: Boolean,
            val failList: List<OtaStatusDetail>?
        ) : ViewState(isOwner)
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.java)
    }
}
