/*
 * The two kinds of user of a window actuator system: super user and user.
 */
package com.brabefen.luna.windowactuators.model.setup

enum class WaSystemUserType {
    SUPER_USER,
    USER
}
