/*
 * Holds three nullable text fields, parcelable so instances can be passed between Android
 * components.
 */
package com.quabevan.model.data.capabilities

import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class InstallInstructions(
    val host: String?,
    val module: String?,
    val magnet: String?
) : Parcelable
