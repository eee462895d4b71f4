/*
 * A hub's status as WASystemData carries it: online or offline.
 */
package com.brabefen.luna.windowactuators.model.setup

enum class WaHubStatus {
    ONLINE,
    OFFLINE
}
