/*
 * Carries a provider's logo URI, which Gson fills under the JSON key logoURL and which can be
 * passed between Android components as a Parcel. The mutable mLogoUrl backs the read-only logoUrl
 * from ProviderBranding. The parcel constructor and writeToParcel both handle this single field in
 * the same position.
 */
package com.brabefen.luna.orchestra.util.model.impl

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.orchestra.util.model.intf.ProviderBranding
import com.google.gson.annotations.SerializedName

@StabilityInferred(parameters = 0)
class ProviderBrandingImpl() : ProviderBranding, Parcelable {

    override val logoUrl: Uri?
        get() = mLogoUrl

    @SerializedName("logoURL")
    var mLogoUrl: Uri? = null

    constructor(parcel: Parcel) : this() {
        // Uri's class loader lets readParcelable rebuild the Uri that writeToParcel stored.
        mLogoUrl = parcel.readParcelable(Uri::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mLogoUrl, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProviderBrandingImpl> {
        override fun createFromParcel(parcel: Parcel): ProviderBrandingImpl {
            return ProviderBrandingImpl(parcel)
        }

        override fun newArray(size: Int): Array<ProviderBrandingImpl?> {
            return arrayOfNulls(size)
        }
    }

}
