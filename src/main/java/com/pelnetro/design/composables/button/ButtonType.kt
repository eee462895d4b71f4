/*
 * Lists the button variants that ButtonProperty turns into sizes and padding.
 */
package com.pelnetro.design.composables.button

enum class ButtonType() {
    SMALL,
    SMALL_TRAILING,
    MEDIUM,
    MEDIUM_TRAILING,
    ICON,
    ROUND_BUTTON,
}
