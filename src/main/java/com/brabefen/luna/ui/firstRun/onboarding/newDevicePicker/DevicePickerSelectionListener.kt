package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import com.brabefen.luna.model.devicePicker.DevicePickerOptionsModel

/** Told which option of the device picker list was tapped. */
interface DevicePickerSelectionListener {
    fun onDeviceSelected(devicePickerDataModel: DevicePickerOptionsModel)
}
