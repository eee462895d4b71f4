/*
 * Pairs a region index with its supported algorithm types, parcelable between Android components.
 */
package com.quabevan.model.data.capabilities

import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class HubUxCapabilities(val regionIndex: Int, val algorithmTypeSupported: List<AlgorithmType>) : Parcelable
