package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.metrics.AndroidTicker
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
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
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
@SuppressWarnings("LongParameterList")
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
    var hasLoaded = false
    val viewStateFlow = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Loading)
    var systemId: String = ""
    var groupId: String = ""
    var houseId: String = ""
    var operations: List<WindowActuatorStatusType>? = null
    val disposables = CompositeDisposable()

    suspend fun performOperation(targetIndex: Int, targetState: WindowActuatorStatusType) {
        // targetIndex must be a valid index into operations. When operations is null, a null
        // status type is passed on.
        val statusType = operations?.get(targetIndex)
        /** Check operation response **/
        when (val result = systemRepository.checkOperationResult(systemId, statusType)) {
            is AuResult.Success -> {
                // Reset on every outcome so a later load runs again after this operation.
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
                    logger.error("After the operation, window actuator has not been successfully operated")

                    refreshStateAfter {
                        emitControlStateData()
                    }
                }
            }
            is AuResult.Failure -> {
                hasLoaded = false
                logger.error("After the operation, window actuator wait for the operation interface to fail")
                refreshStateAfter {
                    emitControlStateFailure()
                }
            }
        }
    }

    /**
     * Makes at most 5 attempts, 3000 ms apart. With no delay after the last one, waiting adds up
     * to at most 4 × 3000 = 12000 ms plus call time.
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
            // Reset each attempt, so only an exception from an attempt that got no later response
            // can be rethrown.
            lastError = null
            try {
                val response = otaRepository.getWaOtaStatus(systemId)
                result = response
                // A Failure response is retried only while under 45000 ms have elapsed. Thrown
                // exceptions are retried regardless of time until attempts run out.
                val shouldRetry = when (response) {
                    is AuResult.Success -> false
                    is AuResult.Failure -> stopwatch.elapsed(TimeUnit.MILLISECONDS) < 45000L
                }
                if (!shouldRetry) {
                    break
                }

                currentAttempt++
                if (currentAttempt < maxRetries && retryDelayMs > 0L) {
                    // Skipped after the final attempt so the method returns without a pointless
                    // wait.
                    delay(retryDelayMs)
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation ends the loop instead of counting as a failed
                // attempt and being delayed on.
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                KTLOG.warn("Execution Failed", e)
                // result is left as is, so a Failure from an earlier attempt is still returned if
                // later attempts threw.
                lastError = e
                currentAttempt++
                if (currentAttempt < maxRetries && retryDelayMs > 0L) {
                    delay(retryDelayMs)
                }
            }
        }

        // Throws only when no attempt produced any response; otherwise the last response, Success
        // or Failure, is returned.
        val otaStatus = result ?: throw lastError.orDefault("Execution failed after $maxRetries attempts")
        stopwatch.stop()
        return otaStatus
    }

    fun checkUserAccess(type: AAEDeviceType?, operation: Int, list: WindowActuatorDashBoardListData) {
        // Nothing runs until a system id has been set.
        if (systemId.isNotEmpty()) {
            viewModelScope.launch(dispatcher) {
                runOperation {
                    UserAccessWorker(this@WindowActuatorDashboardViewModel, type, operation, list)
                }
            }
        }
    }

    /**
     * Clear the ota event subscriptions.
     */
    fun clearOtaEventListener() {
        // clear() disposes current subscriptions but keeps the container usable for new ones.
        disposables.clear()
    }

    companion object {
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.java)
    }
}
