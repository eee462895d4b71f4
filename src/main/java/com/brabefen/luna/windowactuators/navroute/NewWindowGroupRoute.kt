/*
 * Screens of the new window group flow: selecting devices and naming the group.
 */
package com.brabefen.luna.windowactuators.navroute

enum class NewWindowGroupRoute {
    SELECT_DEVICES,
    NAMED_GROUP
}
