/*
 * Wraps a MAC address in a comparable, parcelable value type built through parse, which trims and
 * uppercases the input and requires exactly 17 characters; the init block checks the
 * colon-separated hex pattern only when sdkConfig.debug is set.
 */
package com.quabevan.base.device.model

import android.os.Parcelable
import com.quabevan.sdkConfig
import kotlinx.parcelize.Parcelize
import kotlin.text.Regex

@Parcelize
data class MacAddress private constructor(
    val value: String
) : Comparable<MacAddress>, Parcelable {
    companion object {
        private val macRegex: Regex by lazy { buildMacRegex() }
        private fun buildMacRegex(): Regex {


            return "^([0-9A-F]{2}:){5}([0-9A-F]{2})$".toRegex()
        }

        fun parse(value: String): MacAddress {
            val normalized = value.trim().uppercase()
             require(normalized.length == 17) { "Illegal MAC length: $value" }
            return MacAddress(normalized)
        }
    }

    init {
        if (sdkConfig.debug) require(macRegex.matches(this.value)) { "Illegal MAC format: $this" }
    }

    override fun compareTo(other: MacAddress): Int {
        // Compares the normalized strings, so an address given in lowercase sorts the same as its
        // uppercase form.
        return this.value.compareTo(other.value)
    }

    override fun toString(): String = value
}
