package com.brabefen.luna.alarms.device_test

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.TestAlarmDeviceRequest
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.ApplicationScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@AssistedFactory
interface AlarmDeviceTestViewModelFactory {
    fun create(alarmHub: AlarmHub, deviceId: String, deviceType: AAEDeviceType): AlarmDeviceTestViewModel
}

/**
 * The test of one device of an alarm hub: reads the device (as soon as it is made), puts the hub in
 * test mode and asks it to test the device, and takes the hub out of test mode as the screen is left.
 */
@HiltViewModel(assistedFactory = AlarmDeviceTestViewModelFactory::class)
class AlarmDeviceTestViewModel @AssistedInject constructor(
    private val alarmRepository: AlarmRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    @ApplicationScope private val applicationScope: CoroutineScope,
    @Assisted private val alarmHub: AlarmHub,
    @Assisted private val deviceId: String,
    @Assisted deviceType: AAEDeviceType,
) : ViewModel() {

    private val viewState = MutableStateFlow(AlarmDeviceTestState(deviceType = deviceType))
    val state: StateFlow<AlarmDeviceTestState> = viewState.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) {
            when (val result = alarmRepository.getAlarmDeviceDetails(alarmHub.alarmId, deviceId, false)) {
                is AuResult.Success -> viewState.update { it.copy(device = result.value) }
                is AuResult.Failure -> logger.error("Failed to read the alarm device $deviceId", result.error)
            }
        }
    }

    /**
     * Sets the hub's test mode to [deactivate]: the screen passes false as it is left, which takes the
     * hub out of test mode. It runs on the app's scope, so that it ends after the screen is gone.
     */
    fun toggleTestMode(deactivate: Boolean): Job = applicationScope.launch(dispatcher) {
        val result = alarmRepository.setAlarmHubTestMode(alarmHub.alarmId, deactivate)
        if (result is AuResult.Success) viewState.update { it.copy(testModeEnabled = deactivate) }
        else logger.error("Failed to set the alarm's test mode to $deactivate")
    }

    /** Puts the hub in test mode (when it is not) and asks it to test the device. */
    fun testDevice(): Job = viewModelScope.launch(dispatcher) {
        viewState.update { it.copy(testResult = AlarmDeviceTestState.TestResult.SENDING) }
        val testMode = if (viewState.value.testModeEnabled) null else alarmRepository.setAlarmHubTestMode(alarmHub.alarmId, true)
        if (testMode is AuResult.Success) viewState.update { it.copy(testModeEnabled = true) }
        val request = TestAlarmDeviceRequest(AAEDeviceType.toServerString(viewState.value.deviceType), deviceId)
        val result = if (testMode is AuResult.Failure) testMode else alarmRepository.testAlarmDevice(request, alarmHub.alarmId, deviceId)
        if (result is AuResult.Failure) logger.error("Failed to test the alarm device $deviceId", result.error)
        viewState.update {
            it.copy(testResult = if (result is AuResult.Failure) AlarmDeviceTestState.TestResult.FAILED else AlarmDeviceTestState.TestResult.SENT)
        }
    }

    /** Asks the cloud whether a firmware update waits for the hub's system. */
    fun checkFirmwareUpdateAvailable(): Job = viewModelScope.launch(dispatcher) {
        when (val result = alarmRepository.checkFirmwareUpdate(alarmHub.alarmId)) {
            is AuResult.Success -> viewState.update { it.copy(firmwareAvailable = result.value.updatesAvailable) }
            is AuResult.Failure -> logger.error("Failed to check the alarm's firmware updates", result.error)
        }
    }

    fun updateDialogState(dialogState: AlarmDeviceTestDialogState) = viewState.update { it.copy(dialogState = dialogState) }

    fun updateSirenVolumeFlow(volume: AlarmDeviceVolume) = viewState.update { it.copy(sirenVolume = volume) }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmDeviceTestViewModel::class.java)
    }
}
