package com.brabefen.luna.alarms.devices

import androidx.annotation.StringRes
import com.brabefen.luna.R

/** How a break-in sensor is set up: shock detection, the magnetic contact, or both. */
enum class SensorConfigType(@StringRes val typeTitle: Int, @StringRes val typeDescription: Int) {
    BreakInOnly(R.string.breakin_sensor_type_break_in_only, R.string.breakin_sensor_type_break_in_only_description),
    BreakInAndContact(R.string.breakin_sensor_type_break_in_and_contact, R.string.breakin_sensor_type_break_in_and_contact_description),
    ContactOnly(R.string.breakin_sensor_type_contact_only, R.string.breakin_sensor_type_contact_only_description),
}
