/*
 * Groups offline keys into read-only lists of created and deleted keys.
 */
package com.quabevan.base.device.communication.model

data class OfflineKeys(val created: List<OfflineKey>, val deleted: List<OfflineKey>)
