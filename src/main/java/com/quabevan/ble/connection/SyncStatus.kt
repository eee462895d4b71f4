/*
 * Plain value holder that pairs an updated flag with a seconds count.
 */
package com.quabevan.ble.connection

data class SyncStatus(val updated: Boolean, val latestValueSeconds: Long)
