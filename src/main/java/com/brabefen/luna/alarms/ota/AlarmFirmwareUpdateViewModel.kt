/*
 * Holds the firmware update screen's state in one StateFlow, which starts from the hub and is
 * copied forward by each operation. Both operations launch on the IO dispatcher in viewModelScope.
 * Each sets a loading state, calls the repository with the hub's alarmId, then sets a success or
 * error state. Failures are logged and otherwise show only through processingState.
 */
package com.brabefen.luna.alarms.ota

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Hilt creates the view model through this factory, so the hub is passed in at creation instead of
 * being injected.
 */
@AssistedFactory
interface OTAUpdatesViewModelFactory {
    fun create(alarmHub: AlarmHub): AlarmFirmwareUpdateViewModel
}

/**
 * The alarm system's firmware update: asks the cloud whether updates wait for the hub's devices
 * (as soon as it is made), and starts the update of the whole system.
 */
@HiltViewModel(assistedFactory = OTAUpdatesViewModelFactory::class)
class AlarmFirmwareUpdateViewModel @AssistedInject constructor(
    private val alarmRepository: AlarmRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    @Assisted alarmHub: AlarmHub,
) : ViewModel() {

    /**
     * The hub is kept inside the state, and both operations read the alarmId from there.
     */
    private val viewState = MutableStateFlow(AlarmFirmwareViewState(alarm = alarmHub))
    val state: StateFlow<AlarmFirmwareViewState> = viewState.asStateFlow()

    init {
        // The screen opens on the check.
        checkForUpdates()
    }

    /**
     * On success, the availability flag and the device list are replaced with the response's
     * values. On failure, both keep their previous values and only processingState changes.
     */
    fun checkForUpdates(): Job = viewModelScope.launch(dispatcher) {
        viewState.update { it.copy(processingState = AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_LOADING) }
        when (val result = alarmRepository.checkFirmwareUpdate(viewState.value.alarm.alarmId)) {
            is AuResult.Success -> viewState.update {
                it.copy(
                    isFirmwareUpdateAvailable = result.value.updatesAvailable,
                    devicesToUpdate = result.value.updateDetails.map(AlarmDeviceToUpdate::from),
                    processingState = AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_SUCCESS,
                )
            }
            is AuResult.Failure -> {
                logger.error("Failed to check the alarm's firmware updates", result.error)
                viewState.update { it.copy(processingState = AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_ERROR) }
            }
        }
    }

    /**
     * The response's content is not used: only whether the call succeeded decides between
     * TRIGGER_UPDATE_SUCCESS and TRIGGER_UPDATE_ERROR.
     */
    fun triggerUpdate(): Job = viewModelScope.launch(dispatcher) {
        viewState.update { it.copy(processingState = AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_LOADING) }
        val result = alarmRepository.triggerFirmwareUpdate(viewState.value.alarm.alarmId)
        if (result is AuResult.Failure) logger.error("Failed to start the alarm's firmware update", result.error)
        viewState.update {
            it.copy(
                processingState = if (result is AuResult.Success) AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_SUCCESS
                else AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_ERROR
            )
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmFirmwareUpdateViewModel::class.java)
    }
}
