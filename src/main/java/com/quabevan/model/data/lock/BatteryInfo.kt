/*
 * Holds battery readings and Joda-Time timestamps; every field may be null.
 */
package com.quabevan.model.data.lock

import org.joda.time.DateTime

data class BatteryInfo(
    val level: Double?,
    val warningState: String?,
    val infoUpdated: DateTime?,
    val lastChanged: DateTime?,
    val latestVoltage: Int?
)
