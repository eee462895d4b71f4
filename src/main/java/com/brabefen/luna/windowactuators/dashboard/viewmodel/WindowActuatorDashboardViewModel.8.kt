package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.ota.OtaComponentStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.pelnetro.design.animations.LottieAnimation
import com.pelnetro.design.composables.card.WindowControlItem
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application
) : AndroidViewModel(application) {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.java)
    }

    private var otaStatus: OtaStatus? = null
    private var currentControlState: WindowControlState? = null
    private var hasLoaded = false

    private lateinit var dateFormat: BrabeFenDateFormat
    private lateinit var viewStateFlow: MutableStateFlow<ViewModelResult<ViewState>>
    private lateinit var actuatorName: String
    private var deviceType: AAEDeviceType? = null
    private var operations: List<WindowActuatorStatusType>? = null
    private lateinit var controlState: WindowControlState

    private val grayColor: Color = Color(0)
    private val infoDelayB: Color = Color(0)

    /**
     * Both indices are negative, so they cannot collide with a real position in an operations
     * list. The same Int slot can hold an index, the default (-1) or mixed (-2).
     */
    enum class WaSpecialPosition(val index: Int) {
        WINDOW_CONTROL_STATE_DEFAULT_POSITION(-1),
        WINDOW_CONTROL_STATE_MIXED_POSITION(-2)
    }

    /**
     * viewStateFlow is lateinit, so calling this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    fun reset() {
        viewStateFlow.update { ViewModelResult.Success.forEvent(ViewState.Initialization) }
    }

    /**
     * Keeps every detail whose update cannot be shown to be fully successful. A detail is dropped
     * only when its chip list holds exactly the expected number of chips and every chip reports
     * SUCCESS. The expected number is multiple when it is above 1, and 1 otherwise. An empty
     * devicesOTAStatus gives an empty list, never null. Example: multiple = 3 with two successful
     * chips is kept; multiple = 3 with three successful chips is dropped.
     */
    private fun filterUnsuccessfulDetails(otaStatus: OtaStatus): List<OtaStatusDetail>? {
        val newList = mutableListOf<OtaStatusDetail>()
        otaStatus.devicesOTAStatus.forEach { detail ->
            // Case where we have multiple chips
            if (detail.multiple != null && detail.multiple!! > 1) {
                // A null chip list or a count other than multiple counts as unsuccessful.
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
     * Finds the index of the operation in the operations list, or returns the given default
     */
    private fun indexOfOperation(operations: List<WindowActuatorStatusType>?, status: WindowActuatorStatusType?, defaultType: Int): Int {
        val find = operations?.indexOf(status)
        return if (find != null && find >= 0) {
            find
        } else {
            defaultType
        }
    }

    /**
     * Builds the string for the next rule
     */
    private fun getNextRuleText(windowActuatorSystem: WindowActuatorSystem?): String {
        var nextRuleText = ""
        val rule = windowActuatorSystem?.let { system ->
            User.currentUser()?.let { system.getNextRuleForUser(it) }
        }

        // Without a rule the text stays empty
        if (rule != null) {
            // True when the device's default zone differs from the system's zone. Every formatter
            // call below gets this flag together with the system zone.
            val isForeign =
                DateTimeZone.getDefault() != windowActuatorSystem?.timezone
            when (rule.type) {
                // For recurring rules the end is formatted as a time only. Temporary rules format
                // it with date and time. Both use the same string resource.
                Rule.Type.RECURRING -> {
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
     * Returns the icon for the window operation type
     */
    private fun getStatusIcon(currentState: WindowActuatorStatusType?): Icons {
        // ERROR uses the same exclamation icon here and in the large variant. Null and unlisted
        // statuses fall back to the open icon.
        return when (currentState) {
            WindowActuatorStatusType.OPEN -> Icons.WA_OPEN
            WindowActuatorStatusType.CLOSE -> Icons.WA_CLOSED
            WindowActuatorStatusType.HALF -> Icons.WA_HALF
            WindowActuatorStatusType.VENT -> Icons.WA_VENT
            WindowActuatorStatusType.MIXED -> Icons.WA_MIXED
            WindowActuatorStatusType.ERROR -> Icons.EXCLAMATION_CIRCLE
            else -> Icons.WA_OPEN
        }
    }

    /**
     * Returns the large icon for the window operation type
     */
    private fun getStatusIconLarge(currentState: WindowActuatorStatusType?): Icons {
        return when (currentState) {
            WindowActuatorStatusType.OPEN -> Icons.WA_OPEN_LARGE
            WindowActuatorStatusType.CLOSE -> Icons.WA_CLOSED_LARGE
            WindowActuatorStatusType.HALF -> Icons.WA_HALF_LARGE
            WindowActuatorStatusType.VENT -> Icons.WA_VENT_LARGE
            WindowActuatorStatusType.MIXED -> Icons.WA_MIXED_LARGE
            WindowActuatorStatusType.ERROR -> Icons.EXCLAMATION_CIRCLE
            else -> Icons.WA_OPEN_LARGE
        }
    }

    /**
     * Returns the transition animation from one window actuator status to another
     */
    private fun getTransitionAnimation(
        originalState: WindowActuatorStatusType?,
        targetState: WindowActuatorStatusType?
    ): LottieAnimation? {
        // Returns null when both states are equal, either one is null, or the pair has no
        // animation. ERROR never animates, and MIXED appears only as a starting state.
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

    private fun getSpecialPosition(actuatorStatus: WindowActuatorStatusType?): WaSpecialPosition {
        return when (actuatorStatus) {
            WindowActuatorStatusType.MIXED -> WaSpecialPosition.WINDOW_CONTROL_STATE_MIXED_POSITION
            else -> WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION
        }
    }

    /**
     * Being offline takes precedence over any status. An offline group always gets NoConnection,
     * even when it reports OPEN or ERROR.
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
                // The mixed header carries only the group name, with no operation label.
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
            WindowActuatorStatusType.ERROR -> {
                // ERROR carries the default position -1 rather than an index, but still lists the
                // group's operations.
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
            // A null status on an online group is shown the same way as an offline group.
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

    sealed class ViewState {
        object AccessChanged : ViewState()
        object CloseOperationPanel : ViewState()
    }

    enum class EmptyScreenType {
        ONLY_SUPPORT_WINDOW_ACTUATOR,
        NO_DEVICE_CONNECTED,
        ONLY_LOCK_CONNECTED
    }
}
