/*
 * Pairs two nullable strings, low and high, as one keypad value.
 */
package com.quabevan.model.data.keypad

data class Cypher(
    val low: String?,
    val high: String?
)
