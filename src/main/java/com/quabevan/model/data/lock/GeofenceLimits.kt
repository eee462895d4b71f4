/*
 * Wraps one nullable GeofenceLimitsEntry, held only under the ios field.
 */
package com.quabevan.model.data.lock

data class GeofenceLimits(
    val ios: GeofenceLimitsEntry?
)
