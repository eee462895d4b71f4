package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The server's resources for one kind of device: its name, images, guides and setup texts. */
@Parcelize
data class DeviceResourcesResponse(
    val deviceType: String? = null,
    val publicName: String? = null,
    val mainImageUrls: DeviceMainURLModel? = null,
    val backgroundImage: String? = null,
    val distributor: DistributorModel? = null,
    val webUrlsModel: DeviceWebUrlsModel? = null,
    val registrationSteps: List<ModuleRegisterInstructionsInfo>? = null,
    val precautionSetupScreen: String? = null,
    val failedToRegisterMessage: String? = null,
    val startingSetupMessage: String? = null,
    val moduleImageUrls: ModuleImageUrls? = null,
) : Parcelable {
    companion object {
        /** Resources with nothing set, for devices the server has none for. */
        @JvmStatic
        fun default() = DeviceResourcesResponse()
    }
}
