/*
 * Serializable country record holding a name, dial code, code and supported flag.
 */
package com.brabefen.luna.utils.phone

import kotlinx.serialization.Serializable

@Serializable
data class CountryBean(
    val name: String,
    val dialCode: String,
    val code: String,
    val supported: Boolean
)
