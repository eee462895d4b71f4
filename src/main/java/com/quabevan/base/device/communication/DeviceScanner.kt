/*
 * Declares the scanner interface, holding only a Filter enum of device categories.
 */
package com.quabevan.base.device.communication

interface DeviceScanner {

    enum class Filter {
        All,
        Locks,
        Keypads,
        AlarmHubs,
        DoorPositionSensors
    }

}
