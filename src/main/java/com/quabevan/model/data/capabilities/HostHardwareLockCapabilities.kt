package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/** Host Hardware Lock Capabilities data class
 * @property fwhhID hardware identifier of the lock
 * @property doorSenseRequired whether door sense is required
 * @property unlatch whether unlatch is supported
 * @property autoUnlock whether auto-unlock is supported
 * @property autoLock whether auto-lock is supported
 * @property calibrationSteps whether door calibration steps are needed
 */
@Parcelize
data class HostHardwareLockCapabilities(
    val fwhhID: String?,
    val doorSenseRequired: Boolean?,
    val unlatch: Boolean?,
    val autoUnlock: Boolean?,
    val autoLock: Boolean?,
    val calibrationSteps: Boolean?,
): Parcelable
