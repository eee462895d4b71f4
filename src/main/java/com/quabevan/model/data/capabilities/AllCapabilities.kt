/*
 * Holds one Parcelable set of capabilities for each device kind, which Gson fills from JSON keys
 * matching the property names. A kind missing from the JSON stays null, so callers must check each
 * field before use.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import com.quabevan.model.data.capabilities.Capabilities.BridgeCapabilities
import com.quabevan.model.data.capabilities.Capabilities.DoorPositionSensorCapabilities
import com.quabevan.model.data.capabilities.Capabilities.DoorbellCapabilities
import com.quabevan.model.data.capabilities.Capabilities.HubCapabilities
import com.quabevan.model.data.capabilities.Capabilities.KeypadCapabilities
import com.quabevan.model.data.capabilities.Capabilities.LockCapabilities
import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class AllCapabilities(
    val lock: LockCapabilities? = null,
    val keypad: KeypadCapabilities? = null,
    val bridge: BridgeCapabilities? = null,
    val doorbell: DoorbellCapabilities? = null,
    @SerializedName("wa_hub")
    val waHub: HubCapabilities? = null,
    val dps: DoorPositionSensorCapabilities? = null,
) : Parcelable
