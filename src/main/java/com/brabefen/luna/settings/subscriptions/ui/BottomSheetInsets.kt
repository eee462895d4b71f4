/*
 * Supplies window insets for bottom sheets by keeping only the bottom side of the Material 3
 * bottom-sheet default insets.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

internal object BottomSheetInsets {

    @Composable
    fun createInsets(): WindowInsets {
        // The top and horizontal insets are dropped.
        return BottomSheetDefaults.windowInsets.only(WindowInsetsSides.Bottom)
    }
}
