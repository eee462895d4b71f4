package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.dashboard.WADashboardException
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    private val dispatcher: CoroutineDispatcher,
    private val systemRepository: WindowActuatorSystemRepository,
    private val groupRepository: WindowActuatorGroupRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val otaRepository: WindowActuatorOtaRepository,
    private val houseRepository: HouseRepository,
    private val lockRepository: LockRepository,
    private val dateFormat: BrabeFenDateFormat,
    private val deviceOnlineHelper: DeviceOnlineHelper
) : AndroidViewModel(application) {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorDashboardViewModel::class.java)
    }

    /**
     * Holds loading until the first event replaces it.
     */
    private val viewStateFlow = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.loading())

    /**
     * Must be assigned before checkSystemPermission runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var systemId: String

    private lateinit var actuatorId: String

    private var operations: List<WindowActuatorStatusType>? = null

    /**
     * Fetches the system from the API and reports the outcome as a one-shot event on
     * viewStateFlow, then runs at most one of the callbacks. hasAccessAction runs on access,
     * expiredAccessAction when access is gone, and noAccessAction when loading fails.
     */
    private suspend fun checkSystemPermission(shouldCheckAccessChange: Boolean, expiredAccessAction: (suspend () -> Unit)? = null, noAccessAction: (suspend () -> Unit)? = null, hasAccessAction: (suspend (WindowActuatorSystem) -> Unit)? = null) {
        // This call sits outside the try block, so anything it throws is not caught by the handler
        // below.
        val result = systemRepository.getSystemFromApiAndUpdate(systemId)
        val operationType = OperationType.EVENT
        val errorMapper = DefaultSupplementalErrorCodeMapper

        try {
            when (result) {
                is AuResult.Success -> {
                    val system = result.value
                    if (shouldCheckAccessChange) {
                        // The AccessChanged event is emitted only when refreshHouseInfo returns
                        // true.
                        if (refreshHouseInfo(system)) {
                            LOG.debug("window system access changed!")

                            viewStateFlow.update {
                                ViewModelResult.Success.forEvent(ViewState.AccessChanged)
                            }
                            // wait for ui update showing success event
                            delay(200)
                        }
                    }

                    // Access is checked even when shouldCheckAccessChange is false, or after an
                    // AccessChanged event was shown.
                    if (system.hasAccess(User.currentUser())) {
                        LOG.info("checkSystemPermission user has access")

                        hasAccessAction?.invoke(system)
                    } else {
                        LOG.error("checkSystemPermission - permission expired")

                        viewStateFlow.update {
                            ViewModelResult.Failure.forEvent("", WADashboardException.NoAccessException(getNextRuleText(system)))
                        }
                        // wait for ui update showing failure event
                        delay(200)

                        // Runs only after the failure event has had time to show.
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

                    noAccessAction?.invoke()
                    ViewModelResult.Failure(exception)
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown inside hasAccessAction or expiredAccessAction also land here. They
            // are reported as a load error, and noAccessAction then runs as well.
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
}
