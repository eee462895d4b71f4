package com.brabefen.luna.keypads.setupFlows

import android.os.Parcelable
import com.brabefen.luna.model.capability.CapabilitiesInput
import kotlinx.parcelize.Parcelize

/**
 * What the keypad setup has learnt so far, handed from step to step: the lock the keypad is added to (null until
 * the keypad is connected to one), the keypad's capabilities input (its serial number), its Bluetooth address from
 * the scan, and the keypad id, house and lock name once the cloud has paired keypad and lock.
 */
@Parcelize
data class KeypadSetupDataProvider(
    val lockID: String?,
    val capabilitiesInput: CapabilitiesInput?,
    val keypadMacAddress: String?,
    val keypadID: String?,
    val houseID: String?,
    val lockName: String?,
) : Parcelable
