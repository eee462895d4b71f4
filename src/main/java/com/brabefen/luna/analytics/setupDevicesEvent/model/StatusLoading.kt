/*
 * Pairs each loading stage with a fixed snake_case string in value; declaration order sets
 * ordinals and entries order.
 */
package com.brabefen.luna.analytics.setupDevicesEvent.model

enum class StatusLoading(val value: String) {
    SCANNING_FOR_DEVICE("scanning_for_device"),
    REGISTERING_DEVICE("registering_device"),
    CONFIGURING("configuring"),
    CHECKING_MODULE_REGISTRATION("checking_module_registration"),
    CHECKING_FOR_UPDATE("checking_for_update")

}
