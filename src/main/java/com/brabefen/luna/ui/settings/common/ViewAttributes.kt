package com.brabefen.luna.ui.settings.common

/** Selection state of a row in an access management list: whether it is the chosen one and whether it may be chosen. */
data class ViewAttributes(
    val isSelected: Boolean = false,
    val isEnabled: Boolean = true
) {
    val isSelectable: Boolean
        get() = isEnabled
}
