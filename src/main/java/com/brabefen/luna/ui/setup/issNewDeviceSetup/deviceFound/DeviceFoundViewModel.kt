package com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupFlowType
import com.brabefen.luna.ui.setup.reskin.usecase.ShowInstallationOptionalUseCase
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * State of the device-found screen: which setup flow the found device goes to once the user continues
 * (or says the device is already installed), and whether that flow is still being prepared.
 */
@HiltViewModel(assistedFactory = DeviceFoundViewModelFactory::class)
class DeviceFoundViewModel @AssistedInject constructor(
    @Assisted private val setupResources: SetupResourcesResponse?,
    private val showInstallationOptional: ShowInstallationOptionalUseCase,
) : ViewModel() {

    private val loading = mutableStateOf(false)
    private val mutableDeviceInstalled = MutableLiveData(false)
    private val mutableSetupFlowType = MutableLiveData<SetupFlowType?>()

    val deviceInstalled: LiveData<Boolean> = mutableDeviceInstalled
    val setupFlowType: LiveData<SetupFlowType?> = mutableSetupFlowType

    fun shouldShowInstallationOptional(setupResources: SetupResourcesResponse?): Boolean =
        showInstallationOptional(setupResources)

    fun isLoading(): Boolean = loading.value

    fun onContinueClicked() {
        mutableDeviceInstalled.value = false
        startSetup()
    }

    fun onDeviceInstalledClicked() {
        mutableDeviceInstalled.value = true
        startSetup()
    }

    /** The flow's screen is on its way (or could not start): the buttons work again. */
    fun onDataLoaded() {
        loading.value = false
    }

    private fun startSetup() {
        if (loading.value) return
        loading.value = true
        mutableSetupFlowType.value = flowFor(setupResources?.deviceType)
    }

    companion object {
        /** The flow for each kind of device this screen sets up; any other kind has none (null). */
        fun flowFor(deviceType: SetupResourceDeviceTypes?): SetupFlowType? = when (deviceType) {
            SetupResourceDeviceTypes.LOCK -> SetupFlowType.LOCK_SETUP_FLOW
            SetupResourceDeviceTypes.BRIDGE -> SetupFlowType.BRIDGE_V2_SETUP_FLOW
            SetupResourceDeviceTypes.KEYPAD -> SetupFlowType.KEYPAD_SETUP_FLOW
            SetupResourceDeviceTypes.DOOR_POSITION_SENSOR -> SetupFlowType.DOOR_POSITION_SENSOR_FLOW
            SetupResourceDeviceTypes.WINDOW_ACTUATOR_HUB -> SetupFlowType.WINDOW_ACTUATOR_HUB_SETUP_FLOW
            SetupResourceDeviceTypes.WINDOW_ACTUATOR,
            SetupResourceDeviceTypes.WINDOW_ACTUATOR_REMOTE -> SetupFlowType.WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FLOW
            else -> null
        }
    }
}
