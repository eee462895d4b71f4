/*
 * Holds a host lock's reported features as nullable flags and option lists, passable between
 * Android components as a Parcelable generated by Parcelize.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * A null flag stays distinct from false, and list elements may be null.
 */
@Parcelize
data class HostLockCapabilities(
    val insideLED: Boolean?,
    val wrongCode: Boolean?,
    val shutdownTime: Boolean?,
    val oneTouch: Boolean?,
    val hasModelNumber: Boolean?,
    val hasSerialNumber: Boolean?,
    val integratedKeypad: Boolean?,
    val integratedDoorbolt: Boolean?,
    val entryCodeSlots: Boolean?,
    val languages: List<UnityLanguage?>,
    val volume: List<UnityVolume?>,
    val operatingModes: List<UnityOperatingMode?>,
    val installInstructions: InstallInstructions?,
) : Parcelable
