/*
 * The add-devices flow has a single screen, ADD_DEVICE.
 */
package com.brabefen.luna.windowactuators.navroute

enum class WindowActuatorAddDevicesRoute {
    ADD_DEVICE
}
