package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.devicePicker.DevicePickerModel
import com.brabefen.luna.ui.setup.reskin.usecase.ShowInstallationOptionalUseCase
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import java.util.Stack
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The device picker's state, shared by its levels: the picker's levels by key, the level whose title
 * and header show, and the options picked on the way down.
 */
class OnboardNewDeviceViewModel(
    private val repository: OnboardNewDeviceRepository,
    private val dispatcher: CoroutineDispatcher,
    private val showInstallationOptionalUseCase: ShowInstallationOptionalUseCase
) : ViewModel() {

    /** An option picked on the way down: its text, the header it was picked under, and where it led. */
    data class Destination(val text: String, val subtitle: String, val destination: String)

    val destinationStack = Stack<Destination>()

    private val levels = mutableMapOf<String, DevicePickerModel>()
    private val pickerData = mutableMapOf<String?, LiveData<AuResult<DevicePickerModel>>>()

    val appBarTitle = MutableLiveData<String>()
    val devicePickerHeader = MutableLiveData<String>()
    val textOnlyDevicePicker = MutableLiveData<ViewModelResult<Map<String, DevicePickerModel>>>()

    /** The key of the level whose title the bar shows. */
    var devicePickerTitle: String? = null
        set(value) {
            field = value
            appBarTitle.value = levels[value]?.title ?: value
        }

    /** The key of the level whose header shows over the list. */
    var devicePickerSubTitle: String? = null
        set(value) {
            field = value
            devicePickerHeader.value = levels[value]?.subtitle ?: value
        }

    fun loadTextOnlyDevicePicker() {
        textOnlyDevicePicker.value = ViewModelResult.Processing(OperationType.INITIALIZATION)
        viewModelScope.launch {
            when (val result = withContext(dispatcher) { repository.getDevicePicker() }) {
                is AuResult.Success -> {
                    levels.putAll(result.value)
                    textOnlyDevicePicker.value = ViewModelResult.Success.forInitialization(result.value)
                }
                is AuResult.Failure -> textOnlyDevicePicker.value =
                    ViewModelResult.Failure(ViewModelException(OperationType.INITIALIZATION, tag = result.error))
            }
        }
    }

    /** The level named [key]; one answer per key, kept for as long as the picker shows. */
    fun getDevicePickerData(key: String?): LiveData<AuResult<DevicePickerModel>> =
        pickerData.getOrPut(key) {
            liveData {
                val level = withContext(dispatcher) { repository.getDevicePickerLevel(key) }
                level.onSuccess { levels[key ?: return@onSuccess] = it }
                emit(level)
            }
        }

    /** The setup flow's code for the device [universalID] names; 212 (no flow) for one without its own. */
    fun getOnboardingType(universalID: String): Int =
        when (universalID) {
            UniversalDeviceId.INDOOR_CAMERA.value -> 222
            UniversalDeviceId.OUTDOOR_CAMERA.value -> 223
            UniversalDeviceId.MERCURY.value -> 227
            UniversalDeviceId.CORONADO.value -> 229
            UniversalDeviceId.CANCRI.value -> 232
            UniversalDeviceId.WINDOW_ACTUATOR_HUB.value -> 233
            UniversalDeviceId.WINDOW_ACTUATOR_ACTUATOR.value -> 234
            UniversalDeviceId.WINDOW_ACTUATOR_REMOTE.value -> 235
            UniversalDeviceId.RABJERG.value -> 236
            UniversalDeviceId.DOORBELL_CAMERA.value -> 237
            UniversalDeviceId.PANDORA.value -> 238
            UniversalDeviceId.PANDORA_BIO.value -> 239
            UniversalDeviceId.ALARM.value -> 241
            UniversalDeviceId.ALARM_CONTACT_INDOOR.value -> 242
            UniversalDeviceId.ALARM_CONTACT_OUTDOOR.value -> 243
            UniversalDeviceId.ALARM_SIREN_OUTDOOR.value -> 244
            UniversalDeviceId.ALARM_SIREN_INDOOR.value -> 245
            UniversalDeviceId.ALARM_SMOKE_SENSOR.value -> 246
            UniversalDeviceId.ALARM_RF_BUTTON.value -> 247
            UniversalDeviceId.ALARM_KEYPAD.value -> 248
            UniversalDeviceId.ALARM_PIR_INDOOR.value -> 249
            UniversalDeviceId.ALARM_PIR_OUTDOOR.value -> 250
            UniversalDeviceId.ALARM_KEYFOB.value -> 252
            else -> 212
        }
}
