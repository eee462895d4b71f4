package com.brabefen.luna.model

import android.os.Parcelable
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * What the cloud says about a device found by its serial number before setup: its kind and
 * version, its branded image and introduction, its app resources and capabilities, whether its
 * manufacturing data is missing, the setup flow to follow, and whether it is owned (by this user).
 */
@Parcelize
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
) : Parcelable
