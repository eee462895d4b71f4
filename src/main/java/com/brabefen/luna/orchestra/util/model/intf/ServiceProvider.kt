package com.brabefen.luna.orchestra.util.model.intf

import android.os.Parcelable

/**
 * The service that asks for access to a lock.
 */
interface ServiceProvider : Parcelable {
    val providerLabel: String?
    val description: String?
    val descriptionUrl: String?
    val providerId: String?
    val providerBranding: ProviderBranding?
}
