/*
 * An immutable provider record that Gson fills from JSON, mapping keys such as providerID onto the
 * property names. Parcelize generates the Parcel writing and CREATOR so the record can travel as a
 * Parcel. Every field is nullable, so a missing key leaves its property null.
 */
package com.brabefen.luna.orchestra.util.model.impl

import android.os.Parcelable
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.orchestra.util.model.intf.ProviderBranding
import com.brabefen.luna.orchestra.util.model.intf.ServiceProvider
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@StabilityInferred(parameters = 0)
@Parcelize
data class ServiceProviderImpl(
    @SerializedName("providerLabel")
    override val providerLabel: String?,
    @SerializedName("description")
    override val description: String?,
    @SerializedName("descriptionUrl")
    override val descriptionUrl: String?,
    @SerializedName("providerID")
    override val providerId: String?,
    @SerializedName("providerBranding")
    override val providerBranding: ProviderBranding?
) : ServiceProvider, Parcelable
