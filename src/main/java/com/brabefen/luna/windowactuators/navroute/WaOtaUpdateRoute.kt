/*
 * Screens of the update flow, from checking for updates to completion or the failure list.
 */
package com.brabefen.luna.windowactuators.navroute

enum class WaOtaUpdateRoute {
    CHECK_UPDATES,
    UPDATES_AVAILABLE,
    UPDATING,
    UPDATE_COMPLETE,
    UPDATE_FAIL_LIST_DASHBOARD
}
