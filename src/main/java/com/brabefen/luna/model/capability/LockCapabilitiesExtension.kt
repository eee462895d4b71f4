/*
 * Derive unlatch modes from hostHardwareLockInfo; each returns false when that info is null.
 */
package com.brabefen.luna.model.capability

fun LockCapabilities.supportsUnlatchOnly() = this.hostHardwareLockInfo?.let { it.unlatchEnabled && it.unlatchOnly } ?: false

fun LockCapabilities.supportsUnlockAndUnlatch() = this.hostHardwareLockInfo?.let { it.unlatchEnabled && !it.unlatchOnly } ?: false

/**
 * Also needs transformsUnlockToUnlatch explicitly false.
 */
fun LockCapabilities.supportsUnlockLatchedButton() = this.supportsUnlockAndUnlatch() && this.hostHardwareLockInfo?.transformsUnlockToUnlatch == false
