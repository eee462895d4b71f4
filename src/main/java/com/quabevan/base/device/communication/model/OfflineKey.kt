/*
 * Contract that pairs an optional handshake key with a user id and a slot number.
 */
package com.quabevan.base.device.communication.model

interface OfflineKey {
    val handshakeKey: ByteArray?
    val userId: String
    val slot: Int
}
