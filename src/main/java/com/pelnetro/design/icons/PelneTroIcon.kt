package com.pelnetro.design.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector

/** The design system's icons as vectors, by size. */
object PelneTroIcon {
    object Small {
        val Close: ImageVector get() = Icons.Filled.Close
    }
}
