/*
 * Card sizes, each paired with the number of grid columns it spans.
 */
package com.brabefen.luna.main.home.model

enum class CardType(val columnSpan: Int) {
    SMALL(1),
    MEDIUM(1),
    LARGE(2)
}
