package com.brabefen.luna.windowactuators.model

/** Hub kind from the hub capabilities' type string. */
enum class HubType(val type: String) {
    LUI("lui"),
    OMNI("omni");

    companion object {
        fun getHubType(type: String?): HubType? = entries.firstOrNull { it.type.equals(type, ignoreCase = true) }
    }
}
