package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import com.brabefen.luna.model.devicePicker.DevicePickerModel
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils

/** The device picker as the cloud gives it: all its levels by key, fetched once and kept. */
class OnboardNewDeviceRepository {

    private var picker: Map<String, DevicePickerModel>? = null

    suspend fun getDevicePicker(): AuResult<Map<String, DevicePickerModel>> {
        picker?.let { return AuResult.Success(it) }
        return try {
            val response = BrabeFenUtils.getBrabeFenAPI().getDevicePicker()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                picker = body
                AuResult.Success(body)
            } else {
                AuResult.Failure(IllegalStateException("Device picker: HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    /** The level named [key], or a failure when the picker has none or could not be fetched. */
    suspend fun getDevicePickerLevel(key: String?): AuResult<DevicePickerModel> =
        getDevicePicker().flatMap { levels ->
            levels[key]?.let { AuResult.Success(it) } ?: AuResult.Failure(NoSuchElementException("No picker level $key"))
        }
}
