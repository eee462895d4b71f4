/*
 * Holds the optional message returned for a factory reset.
 */
package com.quabevan.network.model

data class FactoryResetResponse(
        val message: String?
)
