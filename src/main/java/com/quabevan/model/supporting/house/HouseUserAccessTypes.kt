/*
 * String keys naming the kinds of house user access, from single credentials such as PIN, face,
 * fingerprint, palm or RFID, to owners, guests and invitations.
 */
package com.quabevan.model.supporting.house

object HouseUserAccessTypes {
    const val TYPE_ALARM_PIN_ONLY = "alarmPinOnly"
    const val TYPE_FACE_ONLY = "faceOnly"
    const val TYPE_FINGERPRINT_ONLY = "fingerOnly"
    const val TYPE_INSIDE_DOOR_PIN_ONLY = "insideDoorPinOnly"
    const val TYPE_OWNERS = "owners"
    const val TYPE_PALM_ONLY = "palmOnly"
    const val TYPE_PIN_ONLY = "pinOnly"
    const val TYPE_RFID_ONLY = "rfidOnly"
    const val TYPE_GUESTS = "guests"
    const val TYPE_INVITATIONS = "invitations"
    const val TYPE_ASSOCIATED_PIN_TO_FINGER_ONLY = "associatedPinToFingerOnly"
}
