package com.pelnetro.design.composables.listItem

/**
 * What a list item shows before its titles: nothing, an icon, an artwork, or an alert info icon.
 */
enum class ListItemHeaderType {
    NONE,
    ICON,
    ARTWORK,
    ALERT_INFO
}
