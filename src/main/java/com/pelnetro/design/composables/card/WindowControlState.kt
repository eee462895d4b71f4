package com.pelnetro.design.composables.card

import androidx.compose.ui.graphics.Color
import com.pelnetro.design.animations.LottieAnimation
import com.pelnetro.design.theme.Icons

/** One operation offered by the window control: its label and icon. */
data class WindowControlItem(val label: String, val icon: Icons)

/**
 * What the window control shows: nothing yet, a load in progress, the operations with the current one selected,
 * the operations under an information note in the given colour, or the device out of reach.
 */
sealed class WindowControlState {
    object Initialization : WindowControlState()

    object Loading : WindowControlState()

    data class Default(
        val icon: Icons,
        val isLoading: Boolean = false,
        val animation: LottieAnimation? = null,
        val title: String = "",
        val selectedIndex: Int = 0,
        val items: List<WindowControlItem> = emptyList(),
    ) : WindowControlState() {
        val list: List<WindowControlItem> get() = items
    }

    data class Information(
        val icon: Icons,
        val color: Color,
        val title: String,
        val info: String,
        val selectedIndex: Int,
        val list: List<WindowControlItem>,
    ) : WindowControlState()

    data class NoConnection(val iconRes: Icons, val title: String, val subTitle: String) : WindowControlState()
}
