package com.brabefen.luna.ui.common

/** A device offered in a single-choice list: its id, its name and the house it belongs to. */
data class DeviceItem(
    val id: String,
    val name: String,
    val houseName: String? = null,
)
