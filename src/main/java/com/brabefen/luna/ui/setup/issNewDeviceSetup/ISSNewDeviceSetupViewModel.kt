/*
 * Maps a device serial number or an onboarding type code to a SetupFlowType, and fetches device
 * capabilities through the repository. Both return a fresh LiveData per call that the caller must
 * observe. deviceSetupFlowDeterminator fills its result before returning, except for the bridge
 * prefix, which posts it. getDeviceCapabilities subscribes to the repository's stream and keeps
 * the subscription in a shared CompositeDisposable, which onCleared disposes so pending results
 * are dropped.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.framework.Capabilities
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.viewmodel.BarcodeScanViewModel
import com.brabefen.luna.viewmodel.ViewModelUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * View model that provides functions which determine how to setup a device.
 *
 * It also provides a mechanism to get the capabilities of a device. It only contains logic on how to handle the request
 * and calls to corresponding functions in the repository class.
 */
@HiltViewModel
class ISSNewDeviceSetupViewModel @Inject constructor(
    val repository: ISSNewDeviceSetupRepository,
    val bridgeCapabilitiesRepository: BridgeCapabilitiesRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Holds every capabilities subscription made by this view model so that onCleared can cancel
     * them together.
     */
    private val disposables = CompositeDisposable()

    companion object {
        // Named after the class's simple name; only the capabilities error path writes to it.
        private val logger: Logger = LoggerFactory.getLogger(ISSNewDeviceSetupViewModel::class.java.simpleName)
    }

    /**
     * Logic to determine which device setup flow to use.
     * A given serial number is matched by its prefix; without one, the onboarding type decides.
     *
     * @param capabilitiesInput Required information about device capabilities
     * @param onboardingType Onboarding type code, used when no serial number is given
     * @param existingLockId @nullable Representing existing Lock UUID, used when the serial number belongs to a matrix module
     */
    fun deviceSetupFlowDeterminator(
        capabilitiesInput: CapabilitiesInput,
        onboardingType: Int,
        existingLockId: String?
    ): LiveData<SetupFlowType> {
        // A new LiveData per call, so separate calls never share a result and each caller sees
        // only its own.
        val setupFlowData = MutableLiveData<SetupFlowType>()
        val serialNumber = capabilitiesInput.serialNumber
        // Null and empty serial numbers both fall back to the onboarding type code; for example a
        // null serial with onboardingType 238 yields PANDORA_KEYPAD_SETUP_FLOW, while 231, which
        // has no branch, yields UNSUPPORTED_DEVICE.
        if (serialNumber.isNullOrEmpty()) {
            when (onboardingType) {
                // The value is set synchronously, so LiveData requires this method to run on the
                // main thread, and the result is readable from the returned object at once.
                222 -> setupFlowData.value = SetupFlowType.EAGLE_INDOOR_SETUP_FLOW
                223 -> setupFlowData.value = SetupFlowType.EAGLE_OUTDOOR_SETUP_FLOW
                227 -> setupFlowData.value = SetupFlowType.KEYPAD_SETUP_FLOW
                // Several codes share a flow: 229, 232 and 240 all choose BRIDGE_V2_SETUP_FLOW,
                // and 234 and 235 both choose the multiple-device window actuator flow.
                229 -> setupFlowData.value = SetupFlowType.BRIDGE_V2_SETUP_FLOW
                230 -> setupFlowData.value = SetupFlowType.LOCK_SETUP_FLOW
                232 -> setupFlowData.value = SetupFlowType.BRIDGE_V2_SETUP_FLOW
                233 -> setupFlowData.value = SetupFlowType.WINDOW_ACTUATOR_HUB_SETUP_FLOW
                234 -> setupFlowData.value = SetupFlowType.WINDOW_ACTUATOR_MULTIPLE_DEVICE_SETUP_FLOW
                235 -> setupFlowData.value = SetupFlowType.WINDOW_ACTUATOR_MULTIPLE_DEVICE_SETUP_FLOW
                236 -> setupFlowData.value = SetupFlowType.DOOR_POSITION_SENSOR_FLOW
                237 -> setupFlowData.value = SetupFlowType.EAGLE_DOORBELL_SETUP_FLOW
                238, 239 -> setupFlowData.value = SetupFlowType.PANDORA_KEYPAD_SETUP_FLOW
                240 -> setupFlowData.value = SetupFlowType.BRIDGE_V2_SETUP_FLOW
                241 -> setupFlowData.value = SetupFlowType.ALARM_SETUP_FLOW
                242 -> setupFlowData.value = SetupFlowType.ALARM_CONTACT_INDOOR_SETUP_FLOW
                243 -> setupFlowData.value = SetupFlowType.ALARM_CONTACT_OUTDOOR_SETUP_FLOW
                244 -> setupFlowData.value = SetupFlowType.ALARM_SIREN_OUTDOOR_SETUP_FLOW
                245 -> setupFlowData.value = SetupFlowType.ALARM_SIREN_INDOOR_SETUP_FLOW
                246 -> setupFlowData.value = SetupFlowType.ALARM_SMOKE_SENSOR_SETUP_FLOW
                247 -> setupFlowData.value = SetupFlowType.ALARM_RF_BUTTON_SETUP_FLOW
                248 -> setupFlowData.value = SetupFlowType.ALARM_KEYPAD_SETUP_FLOW
                249 -> setupFlowData.value = SetupFlowType.ALARM_PIR_INDOOR_SETUP_FLOW
                250 -> setupFlowData.value = SetupFlowType.ALARM_PIR_OUTDOOR_SETUP_FLOW
                251 -> setupFlowData.value = SetupFlowType.ALARM_SHOCK_SENSOR_SETUP_FLOW
                252 -> setupFlowData.value = SetupFlowType.ALARM_KEYFOB_SETUP_FLOW
                else -> setupFlowData.value = SetupFlowType.UNSUPPORTED_DEVICE
            }
        } else {
            // Only serial numbers of exactly 10 characters are matched; others leave the result unset
            if (serialNumber.length == 10) {
                // Branches are tried top to bottom and the first matching prefix wins, so if one
                // device code were a prefix of another, the earlier branch would take it;
                // reordering these checks can change which flow a serial number gets.
                when {
                    serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_HUB.value) -> {
                        setupFlowData.value = SetupFlowType.WINDOW_ACTUATOR_HUB_SETUP_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_ACTUATOR.value) -> {
                        // Actuator and remote prefixes both lead to the single-device window
                        // actuator flow, unlike the hub prefix above.
                        setupFlowData.value = SetupFlowType.WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_REMOTE.value) -> {
                        setupFlowData.value = SetupFlowType.WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.EAGLE_INDOOR.value) -> {
                        setupFlowData.value = SetupFlowType.EAGLE_INDOOR_SETUP_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.EAGLE_OUTDOOR.value) -> {
                        setupFlowData.value = SetupFlowType.EAGLE_OUTDOOR_SETUP_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.EAGLE_DOORBELL.value) -> {
                        setupFlowData.value = SetupFlowType.EAGLE_DOORBELL_SETUP_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.KEYPAD.value) -> {
                        setupFlowData.value = SetupFlowType.KEYPAD_SETUP_FLOW
                    }
                    //magnetic sensor, checking serial number
                    serialNumber.startsWith(DeviceCode.DOOR_POSITION_SENSOR.value) -> {
                        setupFlowData.value = SetupFlowType.DOOR_POSITION_SENSOR_FLOW
                    }
                    serialNumber.startsWith(DeviceCode.BRIDGE.value) -> {
                        // postValue delivers on the main thread after this method returns, so
                        // unlike the other branches the returned LiveData has no value yet when
                        // handed back.
                        setupFlowData.postValue(SetupFlowType.BRIDGE_V2_SETUP_FLOW)
                    }
                    //for lock: a matrix module with an existing lock is set up as a compatible lock
                    BarcodeScanViewModel.isEntryFromLockSetup(serialNumber) -> {
                        // Reached for any serial number BarcodeScanViewModel accepts as a lock
                        // setup entry; a matrix module prefix with a null or empty existingLockId
                        // still falls to LOCK_SETUP_FLOW.
                        when {
                            serialNumber.startsWith(DeviceCode.MATRIX_MODULE.value)
                                && !existingLockId.isNullOrEmpty() -> setupFlowData.value = SetupFlowType.COMPATIBLE_LOCK_FLOW
                            else -> setupFlowData.value = SetupFlowType.LOCK_SETUP_FLOW
                        }
                    }
                    // Checked only after the lock entry test, so a serial number accepted there
                    // never reaches this branch.
                    serialNumber.startsWith(DeviceCode.SUPPORTED_MODULE.value) -> {
                        setupFlowData.value = SetupFlowType.LOCK_SETUP_FLOW
                    }
                    else -> {
                        // A 10-character serial that matches no prefix and is not accepted as a
                        // lock entry ends here.
                        setupFlowData.value = SetupFlowType.UNSUPPORTED_DEVICE
                    }
                }
            }
        }

        // For a serial number whose length is not 10 the returned LiveData never receives a value,
        // so its observers are never called.
        return setupFlowData
    }

    /**
     * Fetches the capabilities of the device onboarded/being onboarded.
     */
    fun getDeviceCapabilities(
        capabilitiesInput: CapabilitiesInput
    ): LiveData<AuResult<Capabilities>> {
        // Like the setup flow result, a fresh LiveData per call; it gets Success for each response
        // and Failure on error, unless the view model is cleared first.
        val capabilitiesData = MutableLiveData<AuResult<Capabilities>>()
        // Adding the subscription to disposables ties its lifetime to this view model; once
        // onCleared has run, the stream is cancelled and no result reaches the LiveData.
        disposables.add(
            repository.getDeviceCapabilities(capabilitiesInput).subscribe(
                { response ->
                    ViewModelUtil.setValue(
                        capabilitiesData,
                        AuResult.Success(response)
                    )
                },
                { error ->
                    if (error != null) {
                        // The error is logged only when non-null, but the Failure below is set
                        // either way, so observers learn that the fetch failed.
                        logger.error("Could not fetch capabilities.", error)
                    }
                    ViewModelUtil.setValue(
                        capabilitiesData,
                        AuResult.Failure(error)
                    )
                }
            )
        )

        return capabilitiesData
    }

    override fun onCleared() {
        // Cancels every capabilities subscription still in flight; a disposed CompositeDisposable
        // also disposes anything added later, so getDeviceCapabilities delivers nothing after this
        // point.
        disposables.dispose()
        super.onCleared()
    }
}
