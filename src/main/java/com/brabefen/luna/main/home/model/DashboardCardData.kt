/*
 * Identifies one dashboard card by its id and size type.
 */
package com.brabefen.luna.main.home.model

data class DashboardCardData(
    val id: String,
    val cardType: CardType,
)
