/*
 * Enumerates three auto-lock settings: Off, Instant and Timed.
 */
package com.quabevan.base.device.model

enum class AutoLockType {
    Off, Instant, Timed
}
