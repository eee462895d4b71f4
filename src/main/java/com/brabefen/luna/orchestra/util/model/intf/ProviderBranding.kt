package com.brabefen.luna.orchestra.util.model.intf

import android.net.Uri
import android.os.Parcelable

/**
 * Branding of a service provider: its logo.
 */
interface ProviderBranding : Parcelable {
    val logoUrl: Uri?
}
