/*
 * Wraps user lists keyed by category name, exposing each known category as a property that returns
 * an empty list when the key is missing.
 */
package com.quabevan.network.model

data class HouseGuestList(val mappedUserLists: Map<String, List<HouseUser>>) {
    val owners get() = mappedUserLists["owners"] ?: emptyList()
    val guests get() = mappedUserLists["guests"] ?: emptyList()
    val invitations get() = mappedUserLists["invitations"] ?: emptyList()
    val insideDoorPinOnly get() = mappedUserLists["insideDoorPinOnly"] ?: emptyList()
    val alarmPinOnly get() = mappedUserLists["alarmPinOnly"] ?: emptyList()
    val pinOnly get() = mappedUserLists["pinOnly"] ?: emptyList()
    /**
     * This property reads the key "fingerOnly", not "fingerprintOnly", so the map must use that
     * shorter key.
     */
    val fingerprintOnly get() = mappedUserLists["fingerOnly"] ?: emptyList()
    val palmOnly get() = mappedUserLists["palmOnly"] ?: emptyList()
    val faceOnly get() = mappedUserLists["faceOnly"] ?: emptyList()
    val rfidOnly get() = mappedUserLists["rfidOnly"] ?: emptyList()
    val associatedPinToFingerOnly get() = mappedUserLists["associatedPinToFingerOnly"] ?: emptyList()

}
