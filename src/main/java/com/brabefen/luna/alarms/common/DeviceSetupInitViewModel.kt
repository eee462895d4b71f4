package com.brabefen.luna.alarms.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The first step of an alarm device's setup: the device's resources (by its serial number, or the
 * generic ones of its type) and the cloud's setup record of the serial number.
 */
@HiltViewModel
class DeviceSetupInitViewModel @Inject constructor(
    val deviceResourceRepository: DeviceResourceRepository,
    val alarmRepository: AlarmRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    internal val deviceResourcesState =
        MutableStateFlow<ViewModelResult<DeviceResourcesResponse>>(ViewModelResult.Processing.forEvent())
    val deviceResourcesViewState: StateFlow<ViewModelResult<DeviceResourcesResponse>> = deviceResourcesState.asStateFlow()

    internal val deviceSetupState =
        MutableStateFlow<ViewModelResult<DeviceSetupResponse>>(ViewModelResult.Processing.forEvent())
    val deviceSetupViewState: StateFlow<ViewModelResult<DeviceSetupResponse>> = deviceSetupState.asStateFlow()

    /** Loads the resources of the device [serialNumber], then its setup record. */
    fun getDeviceResourcesBySerialNumber(serialNumber: String) {
        viewModelScope.launch(dispatcher) { DeviceResourcesFetcher(serialNumber) }
    }

    /** Loads the generic resources of devices of [deviceType]. */
    fun getDefaultDeviceResources(deviceType: AAEDeviceType) {
        viewModelScope.launch(dispatcher) { DefaultDeviceResourcesFetcher(deviceType) }
    }

    /** Loads the cloud's setup record of the serial number [serialNumber]. */
    fun getDeviceSetupBySerialNumber(serialNumber: String) {
        viewModelScope.launch(dispatcher) { DeviceSetupFetcher(serialNumber) }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeviceSetupInitViewModel::class.java)
    }
}
