package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.R
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.metrics.AndroidTicker
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.util.orDefault
import com.google.common.base.Stopwatch
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay

@HiltViewModel
@Suppress("TooManyFunctions")
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    val dispatcher: CoroutineDispatcher,
    val systemRepository: WindowActuatorSystemRepository,
    val groupRepository: WindowActuatorGroupRepository,
    val hubRepository: WindowActuatorHubRepository,
    val remoteRepository: WindowActuatorRemoteRepository,
    val settingsRepository: WindowActuatorSettingsRepository,
    val otaRepository: WindowActuatorOtaRepository,
    val houseRepository: HouseRepository,
    val dateFormat: BrabeFenDateFormat,
    val deviceOnlineHelper: DeviceOnlineHelper
) : AndroidViewModel(application) {

    var otaStatus: OtaStatus? = null
    var lastControlState: WindowControlState? = null
    var systemId: String = ""
    var groupId: String = ""
    var actuatorName: String = ""
    var operations: List<WindowActuatorStatusType>? = null
    lateinit var controlState: WindowControlState

    fun showNoConnection(updateState:() -> Unit) {
        // The state is replaced before updateState runs so the callback reads the new NoConnection
        // state.
        controlState = WindowControlState.NoConnection(iconRes = Icons.WIFI_SLASH, title = getApplication<Application>().resources.getString(R.string.device_not_reachable_title),
            subTitle = getApplication<Application>().resources.getString(R.string.device_not_reachable_sub_title))
        updateState()
    }

    fun updateDefaultState(
        index: Int,
        targetState: WindowActuatorStatusType,
    ): WindowControlState {
        // controlState is lateinit and must be assigned before this runs. States other than
        // Default and Information are returned unchanged.
        val prevState = controlState
        if (prevState is WindowControlState.Default) {
            val iconRes = getStatusIconLarge(currentState = targetState)
            val label = getApplication<Application>().resources.getString(R.string.dynamic_label, actuatorName, getOperationLabel(targetState))

            controlState = prevState.copy(iconRes = iconRes, enabled = true, operationLabel = label, position = index)
        }
        else if(prevState is WindowControlState.Information) {
            // Information only tracks the position. Icon, label and enabled flag are left as they
            // were.
            controlState = prevState.copy(position = index)
        }
        return controlState
    }

    // Polls the group until its actuator status matches the operation at targetIndex,
    // giving up after 45 seconds or after the last attempt.
    suspend fun fetchGroupWithRetry(targetIndex: Int): AuResult<Boolean> {

        val stopwatch: Stopwatch = Stopwatch.createUnstarted(AndroidTicker)
        stopwatch.start()

        val maxAttempts = 15
        var currentAttempt = 0
        val delayPeriodMs = 3000L
        var apiResult: AuResult<WindowActuatorGroup>? = null
        var exception: Throwable? = null

        while (currentAttempt < maxAttempts) {
            try {
                apiResult = groupRepository.getWindowActuatorSystemGroupById(
                        windowActuatorSystemId = systemId,
                        windowActuatorGroupId = groupId
                    )
                if(apiResult is AuResult.Success<WindowActuatorGroup>) {
                    if(apiResult.value.actuatorStatus == operations?.get(targetIndex)) {
                        break
                    }
                }
                // Checked only after a non-matching attempt. With 15 attempts and 3000 ms between
                // them, the delays alone total 14 × 3 s = 42 s, so slow calls make this 45 s cap
                // end the loop first.
                if(stopwatch.elapsed(TimeUnit.MILLISECONDS) >= 45000L) {
                    break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                KTLOG.warn("Execution Failed", e)
                exception = e
            }

            currentAttempt++

            if (currentAttempt < maxAttempts && delayPeriodMs > 0) {
                delay(delayPeriodMs)
            }
        }
        // A non-matching last result is still returned rather than treated as failure. The throw
        // only happens when no attempt ever returned a result, i.e. every call threw.
        val result = apiResult ?: throw exception.orDefault("Execution failed after $maxAttempts attempts")
        stopwatch.stop()
        return result.map { isStatusAtIndex(targetIndex, it) }
    }

}
