package com.brabefen.luna.cameras.model

import androidx.compose.ui.geometry.Rect

/** One tile of a zone selector's grid: its index in the zone list, where it is drawn, and whether it is selected. */
data class ZoneRegion(
    val id: Int,
    val rect: Rect,
    val selected: Boolean,
)
