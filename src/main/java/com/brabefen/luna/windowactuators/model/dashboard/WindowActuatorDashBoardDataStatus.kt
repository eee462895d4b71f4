/*
 * States the dashboard's data can be in, from loading to error.
 */
package com.brabefen.luna.windowactuators.model.dashboard

enum class WindowActuatorDashBoardDataStatus {
    LOADING,
    SUCCESS,
    EMPTY,
    OFFLINE,
    NO_ACCESS,
    ERROR
}
