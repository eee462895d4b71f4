/*
 * Screens of the hub setup flow. They cover the guide and scan errors, the device location, the
 * house choice, Wi-Fi setup and the registration results.
 */
package com.brabefen.luna.windowactuators.navroute

enum class WindowActuatorSetupHubRoute {
    HUB_GUIDE,
    SCAN_ERROR,
    MULTIPLE_HUBS,
    DEVICE_LOCATION,
    CREATE_CUSTOM_LOCATION,
    HUB_ILLEGAL_DEVICE,
    HUB_REGISTER_FAILURE,
    CHOOSE_HOUSE,
    CREATE_HOUSE,
    SETUP_WIFI,
    WIFI_LIST,
    WIFI_NAME,
    WIFI_FAILURE,
    INPUT_PASSWORD,
    HUB_REGISTER_FINISH
}
