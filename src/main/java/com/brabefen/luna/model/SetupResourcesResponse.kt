package com.brabefen.luna.model

import android.os.Parcelable
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.capability.response.deviceCapabilities.LockCapabilitiesResponse
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * What the cloud says about a device found by its serial number before setup: its kind and
 * version, its branded image and introduction, its app resources and capabilities, whether its
 * manufacturing data is missing, the setup flow to follow, and whether it is owned (by this user).
 */
@Parcelize
@JsonAdapter(SetupResourcesResponse.CapabilitiesByDeviceType::class)
data class SetupResourcesResponse(
    val deviceType: SetupResourceDeviceTypes? = null,
    val deviceVersion: String? = null,
    val deviceBrandedImageURL: String? = null,
    val publicIntroductionText: String? = null,
    val appDevices: DeviceResourcesResponse? = null,
    val capabilities: @RawValue Any? = null,
    val missingManufacturingData: Boolean? = null,
    val setupFlow: String? = null,
    val isOwned: Boolean? = null,
    val isOwnedByCurrentUser: Boolean? = null,
) : Parcelable {

    /** A lock's capabilities are read as [LockCapabilitiesResponse]; other kinds keep the cloud's raw values. */
    class CapabilitiesByDeviceType : TypeAdapterFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
            val delegate = gson.getDelegateAdapter(this, type) as TypeAdapter<SetupResourcesResponse>
            return object : TypeAdapter<SetupResourcesResponse>() {
                override fun write(out: JsonWriter, value: SetupResourcesResponse?) = delegate.write(out, value)

                override fun read(reader: JsonReader): SetupResourcesResponse? {
                    val json = JsonParser.parseReader(reader)
                    val response = delegate.fromJsonTree(json) ?: return null
                    val capabilities = json.asJsonObject.get("capabilities")
                    return if (response.deviceType == SetupResourceDeviceTypes.LOCK && capabilities?.isJsonObject == true) {
                        response.copy(capabilities = gson.fromJson(capabilities, LockCapabilitiesResponse::class.java))
                    } else response
                }
            } as TypeAdapter<T>
        }
    }
}
