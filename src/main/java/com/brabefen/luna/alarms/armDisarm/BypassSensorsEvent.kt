package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.AlarmDevice

/**
 * Arming failed on open or tampered devices: each device with the reason it blocks arming, and
 * the areas (name to id) that were being armed. The dashboard opens the bypass screen with it.
 */
data class BypassSensorsEvent(
    val deviceAndError: HashMap<AlarmDevice, String>,
    val areaNamesAndIds: List<Pair<String, String>>,
)
