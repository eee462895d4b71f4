/*
 * Parses an optional on/off/none setting into an enum; matching is exact, and null or any other
 * text, such as "ON", yields UNKNOWN.
 */
package com.quabevan.model.manageduser

enum class ConfiguredValue {
    ON, OFF, NONE, UNKNOWN;

    companion object {
        internal fun translate(value: String?): ConfiguredValue = when(value) {
            ON_STR -> ON
            OFF_STR -> OFF
            NONE_STR -> NONE
            else -> UNKNOWN
        }

        private const val ON_STR = "on"
        private const val OFF_STR = "off"
        private const val NONE_STR = "none"
    }
}
