/*
 * Parcelable flags for optional lock functions; both default to false in the constructor.
 */
package com.quabevan.model.data.capabilities

import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class SupportedExtendedFunctions(
    val lightToggle: Boolean = false,
    val vacationMode: Boolean = false
): Parcelable
