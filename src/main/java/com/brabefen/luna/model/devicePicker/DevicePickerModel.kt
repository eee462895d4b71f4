package com.brabefen.luna.model.devicePicker

/**
 * One level of the device picker: the bar's title, the header over the list and the options; an
 * option either names a device to set up or the key of a deeper level.
 */
data class DevicePickerModel(
    val title: String?,
    val subtitle: String?,
    val options: List<DevicePickerOptionsModel>?
)
