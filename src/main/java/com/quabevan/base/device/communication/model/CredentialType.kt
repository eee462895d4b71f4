/*
 * Enumerates the kinds of credential as plain constants that carry no data.
 */
package com.quabevan.base.device.communication.model

/** The type of credential. */
public enum class CredentialType {
    Fingerprint,
    Rfid,
    Pin,
    Face,
    Palm,
    AssociatedPin,
    InsideDoorPin,
    PinDistress,
}
