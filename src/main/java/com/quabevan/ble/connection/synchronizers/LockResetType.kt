/*
 * Two reset kinds, soft and hard, as singleton cases for exhaustive when.
 */
package com.quabevan.ble.connection.synchronizers

sealed class LockResetType {
    object SoftReset : LockResetType()
    object HardReset : LockResetType()
}
